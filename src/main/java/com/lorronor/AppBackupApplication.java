/*
 * Application subclass that stores the screen width and height in pixels in static fields at
 * startup. It also loads an AppPreferences object on first request and keeps it for later calls.
 */
package com.lorronor;

import android.support.multidex.MultiDexApplication;

import com.lorronor.security.storage.AppPreferences;

public class AppBackupApplication extends MultiDexApplication {


    AppPreferences appPreferences = null;

    /**
     * Both stay 0 until onCreate runs, so code that reads them earlier sees zero.
     */
    public static int height=0;
    public static int width=0;

    @Override
    public void onCreate() {
        super.onCreate();

        height=getResources().getDisplayMetrics().heightPixels;
        width=getResources().getDisplayMetrics().widthPixels;

        System.out.println("<<<checking AppBackupApplication.onCreate "+width+" "+height);





    }

    public AppPreferences getAppPreferences() {
        if (appPreferences == null) {
            appPreferences = AppPreferences.loadPreferences(getApplicationContext());
        }
        return appPreferences;
    }
}
