/*
 * Wraps the context's default SharedPreferences. The constructor is private, so loadPreferences is
 * the only way to get one, and each call builds a new wrapper.
 */
package com.lorronor.security.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's default preferences, loaded once by AppBackupApplication.
 */
public class AppPreferences {

    private final SharedPreferences preferences;

    private AppPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static AppPreferences loadPreferences(Context context) {
        return new AppPreferences(PreferenceManager.getDefaultSharedPreferences(context));
    }
}
