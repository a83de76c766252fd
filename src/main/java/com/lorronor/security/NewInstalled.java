/*
 * Handles an incoming broadcast by opening NewAppInstalledPrompt when app.ads.Utils.get_ck_backup3
 * returns true; FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's context.
 */
package com.lorronor.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NewInstalled extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent arg1) {
        app.ads.Utils util = new app.ads.Utils();
        boolean show = util.get_ck_backup3(context);
        if (show) {
            Intent intent = new Intent(context, NewAppInstalledPrompt.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
