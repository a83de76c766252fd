/*
 * Holds one app's cached details as a mutable bean. Only the package name is fixed at
 * construction; every other field keeps Java's default until a setter fills it. Permissions go in
 * as an array and come out joined with '#' through Utility.getHashPermissions, so {"a", "b"} reads
 * back as "a#b". MainActivity sets appArchived on installed rows and apkInstalled on archived
 * rows, each flag marking the state on the other side.
 */
package com.lorronor.security;

import android.graphics.Bitmap;

import com.lorronor.security.util.Utility;

/**
 * One cached app or backup copy. Permissions are kept as given and read back '#'-joined, the form
 * that AppCacheDBHelper stores; a package with no permissions gives empty text.
 */
public class AppInfo {
    private String packageName;
    private String appName;
    private Bitmap appIcon;
    private int appVersion;
    private String appVersionName;
    /**
     * File location of the apk; shareList turns it into a file URI.
     */
    private String path;
    private long appSize;
    private long appInstalledDate;
    /**
     * Starts as an empty array, not null, so getPermissions has an array to join before any
     * permissions are set.
     */
    private String[] permissions = new String[0];
    private boolean apkInstalled;
    private boolean appArchived;

    public AppInfo(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Bitmap getAppIconBitmap() {
        return appIcon;
    }

    public void setAppIcon(Bitmap appIcon) {
        this.appIcon = appIcon;
    }

    public int getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(int appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getAppSize() {
        return appSize;
    }

    public void setAppSize(long appSize) {
        this.appSize = appSize;
    }

    public long getAppInstalledDate() {
        return appInstalledDate;
    }

    public void setAppInstalledDate(long appInstalledDate) {
        this.appInstalledDate = appInstalledDate;
    }

    public void setAppPermissions(String[] permissions) {
        // Null becomes an empty array. The field is therefore never null, and a package without
        // permissions reads back as empty text.
        this.permissions = permissions == null ? new String[0] : permissions;
    }

    public StringBuffer getPermissions() {
        return Utility.getHashPermissions(permissions);
    }

    public boolean isApkInstalled() {
        return apkInstalled;
    }

    public void setApkInstalled(boolean apkInstalled) {
        this.apkInstalled = apkInstalled;
    }

    public boolean isAppArchived() {
        return appArchived;
    }

    public void setAppArchived(boolean appArchived) {
        this.appArchived = appArchived;
    }
}
