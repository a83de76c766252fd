/*
 * Wraps the private AppBackupPref SharedPreferences file, which holds a fetched flag, a language
 * index, a storage path and an ordered list of backed-up package names. The list lives in keys
 * Backup_0 to Backup_{n-1}, with n stored under Backup_total. Every list method therefore reads
 * the count first and must keep the keys contiguous.
 */
package com.lorronor.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.util.ArrayList;

public class AppPreference {

    private static final String FETCH_INFO = "fetch_info";
    private static final String KEY_APP_LANGUAGE = "app_lang";
    private static final String BACKUP_KEY = "Backup_";
    private SharedPreferences sharedPreferences;
    private static AppPreference appPreference = null;
    private static final String BACKUP_TOTAL="Backup_total";
    private AppPreference(Context context) {
        sharedPreferences = context.getSharedPreferences("AppBackupPref", Context.MODE_PRIVATE);
    }

    public static AppPreference getInstance(Context context) {
        return appPreference == null ? new AppPreference(context) : appPreference;
    }
    public int getBackupCount(){
        return sharedPreferences.getInt(BACKUP_TOTAL,0);
    }
    public void setAppsInfoFetched(boolean fetched) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(FETCH_INFO, fetched);
        editor.commit();
    }

    public boolean isAppsInfoFetched() {
        return sharedPreferences.getBoolean(FETCH_INFO, false);
    }

    public void setBackupPkg(String package_name){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Appends a name. With a count of 2 the name goes to Backup_2 and the count becomes 3, and
        // both lines see the old count because nothing is committed until the end.
        editor.putString(BACKUP_KEY+getBackupCount(),package_name);
        editor.putInt(BACKUP_TOTAL,getBackupCount()+1);
        editor.commit();
    }
    public void clearBackup(int position){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        System.out.println("<<<checking "+getBackupCount());
        // Shifts later entries down one slot. With three entries and position 0, Backup_0 takes
        // Backup_1, Backup_1 takes Backup_2, then Backup_2 is removed and the count drops to 2.
        for(int i=position;i<getBackupCount()-1;i++){
            editor.putString(BACKUP_KEY+i,sharedPreferences.getString(BACKUP_KEY+(i+1),"NA"));
        }
        editor.remove(BACKUP_KEY+(getBackupCount()-1));
        // This commits its own editor with the lowered count before the shifted names in this
        // editor are committed.
        decreaseBackupCount();

        editor.commit();
    }

    public void setAppLanguage(int lang) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_APP_LANGUAGE, lang);
        editor.commit();
    }

    public int getAppLanguage() {
        return sharedPreferences.getInt(KEY_APP_LANGUAGE, 0);
    }

    public void decreaseBackupCount(){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Keeps the count from going below zero.
        if(getBackupCount()-1>=0) {
            editor.putInt(BACKUP_TOTAL, getBackupCount() - 1);
        }
        editor.commit();
    }
    public ArrayList<String> getBackupList(){
        ArrayList<String> arrayList=new ArrayList<>();

        System.out.println("<<<checking "+getBackupCount());
        for(int i=0;i<getBackupCount();i++){
            // A missing key reads as "NA".
            arrayList.add(sharedPreferences.getString(BACKUP_KEY+i,"NA"));
        }
        return arrayList;
    }

    private static final String KEY_STORAGE_LOCATION = "storage_location";
    public void setStorageLocation(String location) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_STORAGE_LOCATION, location);
        // This is written with apply, asynchronously, while the other setters commit
        // synchronously.
        editor.apply();
    }

    public String getStorageLocation() {
        // When nothing has been set, defaults to an AppBackup folder under the external storage
        // root.
        return sharedPreferences.getString(KEY_STORAGE_LOCATION, Environment.getExternalStorageDirectory().toString() + "/AppBackup");
    }

}
