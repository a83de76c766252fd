/*
 * Caches app metadata in a single SQLite table, one row per stored copy, with an installed column
 * holding 1 or 0. Rows come in from a PackageInfo, which createAppInfo turns into an AppInfo that
 * insertApp writes. Rows go back out through cursor readers that rebuild AppInfo objects by column
 * position, so each select array must list columns in the order those readers expect. Lookups and
 * deletes key on package name, often with the version code and installed flag, so one package can
 * have an installed row and uninstalled rows side by side.
 */
package com.lorronor.security;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;

import com.lorronor.security.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppCacheDBHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes onUpgrade run, which discards every cached row.
     */
    private final static int DB_VERSION = 1;
    private final static String DB_NAME = "app_info_cache.db";
    private final static String TABLE_NAME = "app_info_cache";
    private final static String TAG_APP_VERSION_NAME="app_version_name";



    // data attributes
    private final static String TAG_PKG_NAME = "package_name";
    private final static String TAG_APP_NAME = "app_name";
    private final static String TAG_APP_ICON = "app_icon";
    private final static String TAG_APP_VERSION = "app_version";
    private final static String TAG_APP_PATH = "path";
    private final static String TAG_APP_SIZE = "size";
    private final static String TAG_APP_INSTALLED = "installed_date";
    private final static String TAG_APP_PERMISSIONS = "app_permission";

    private final static String TAG_IS_INSTALLED = "installed";


    /**
     * These are kept as strings so they can serve as selection arguments, while insert and update
     * turn them into integers with Integer.valueOf.
     */
    private final static String INSTALLED_TAG = "1";
    private final static String UNINSTALLED_TAG = "0";

    private static AppCacheDBHelper appCacheDBHelper = null;
    private Context context;

    private AppCacheDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * Builds the helper on the first call only. Later calls return that same instance and ignore
     * their context argument, so package lookups use the first caller's context.
     */
    public static AppCacheDBHelper getInstance(Context context) {
        if (appCacheDBHelper == null)
            appCacheDBHelper = new AppCacheDBHelper(context);
        return appCacheDBHelper;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns are an auto-increment id, package name, app name, icon bytes, version code, APK
        // path, size, install time, permissions text, version name and the installed flag. No
        // unique constraint exists, so inserting the same package again adds another row.
        String CREATE_APK_INFO_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                TAG_PKG_NAME + " TEXT," + TAG_APP_NAME + " TEXT,"
                + TAG_APP_ICON + " BLOB," + TAG_APP_VERSION +
                " INTEGER," + TAG_APP_PATH + " TEXT,"
                + TAG_APP_SIZE + " BIGINT," + TAG_APP_INSTALLED +
                " BIGINT," + TAG_APP_PERMISSIONS + " TEXT,"+""+TAG_APP_VERSION_NAME+
                " TEXT,"+TAG_IS_INSTALLED + " INTEGER)";
        db.execSQL(CREATE_APK_INFO_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cached data is dropped rather than migrated, and the table is then rebuilt empty.
        String DROP_TABLE_STRING = "DROP TABLE IF EXISTS " + TABLE_NAME;
        db.execSQL(DROP_TABLE_STRING);
        onCreate(db);
    }

    public void addPackageInfo(PackageInfo pkgInfo) {
        // Each call adds a new row, and nothing checks for an existing row of the same package and
        // version.
        insertApp(createAppInfo(pkgInfo, context.getPackageManager()));
    }

    public void clearAllApps() {
        SQLiteDatabase db = getWritableDatabase();
        // Removes every row but keeps the table.
        String DROP_COMMAND = "DELETE" + " FROM " + TABLE_NAME;
        db.execSQL(DROP_COMMAND);
    }

    public List<AppInfo> fetchAppList(boolean fetch_installed) {
        SQLiteDatabase db = getReadableDatabase();
        // The order matters because createAppInfo(Cursor) reads by index, with the installed flag
        // at 8 and the version name at 9.
        String[] select = {TAG_PKG_NAME, TAG_APP_NAME, TAG_APP_ICON, TAG_APP_VERSION,
                TAG_APP_PATH, TAG_APP_SIZE, TAG_APP_INSTALLED, TAG_APP_PERMISSIONS
                , TAG_IS_INSTALLED,TAG_APP_VERSION_NAME};
        String where = TAG_IS_INSTALLED + "=?";
        String[] args = new String[1];
        // The filter defaults to uninstalled rows, and passing true switches it to installed rows.
        args[0] = UNINSTALLED_TAG;
        if (fetch_installed)
            args[0] = INSTALLED_TAG;

        Cursor cursor = db.query(TABLE_NAME, select, where, args, null, null, null);
        List<AppInfo> appInfoList = new ArrayList<>();
        // An empty result gives an empty list, not null.
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {

                    appInfoList.add(createAppInfo(cursor));
                } while (cursor.moveToNext());
            }
        }
        cursor.close();

        return appInfoList;
    }


    public AppInfo getAppInfobyPackage(String package_name) {
        SQLiteDatabase db = getReadableDatabase();
        String[] select = {TAG_PKG_NAME, TAG_APP_NAME, TAG_APP_ICON, TAG_APP_VERSION,
                TAG_APP_PATH, TAG_APP_SIZE, TAG_APP_INSTALLED, TAG_APP_PERMISSIONS
                , TAG_IS_INSTALLED,TAG_APP_VERSION_NAME};
        String where = TAG_PKG_NAME + "=?";
        String[] args = new String[1];
        args[0] = package_name;

        Cursor cursor = db.query(TABLE_NAME, select, where, args, null, null, null);
        AppInfo appInfo = null;
        if (cursor.getCount() > 0) {
            // When several rows share the package name, only the last row the query returns is
            // used. With no match the result stays null.
            if (cursor.moveToPosition(cursor.getCount() - 1)) {
                appInfo = createAppInfo(cursor);
            }
        }
        cursor.close();
        return appInfo;
    }


    /**
     * Overwrites the permissions text on every row with this package name, whatever its version or
     * installed flag. It returns true whenever the update ran without an exception, even if no
     * rows matched, and returns false for a null package name.
     */
    public boolean updateLastAppPerm(String package_name, StringBuffer strings) {
        boolean is_updated = false;
        try {
            if (package_name != null) {
                SQLiteDatabase db = getWritableDatabase();

                ContentValues contentValues = new ContentValues();
                contentValues.put(TAG_APP_PERMISSIONS, strings.toString());
                int update = db.update(TABLE_NAME, contentValues, TAG_PKG_NAME + "=?", new String[]{package_name});
                System.out.println("<<<checking AppCacheDBHelper.updateLastAppPerm() " + update+" "+strings.toString());
                is_updated = true;
            }
        } catch (Exception e) {
            System.out.println("<<<checking AppCacheDBHelper.updateAppInstallStatus() e " + e);
        }


        return is_updated;
    }

    /**
     * Sets the installed flag on every row with the AppInfo's package name, across all versions.
     * It returns true once the update runs, and false for null input or a caught exception.
     */
    public boolean updateAppInstallStatus(AppInfo appInfo, boolean is_installed) {
        boolean is_updated = false;
        try {
            if (appInfo != null) {
                String installed_value = UNINSTALLED_TAG;
                if (is_installed) {
                    installed_value = INSTALLED_TAG;
                }
                SQLiteDatabase db = getWritableDatabase();

                ContentValues contentValues = new ContentValues();
                contentValues.put(TAG_IS_INSTALLED, Integer.valueOf(installed_value));
                int update = db.update(TABLE_NAME, contentValues, TAG_PKG_NAME + "=?", new String[]{appInfo.getPackageName()});
                System.out.println("<<<checking AppCacheDBHelper.updateAppInstallStatus() " + update);
                is_updated = true;
            }
        } catch (Exception e) {
            System.out.println("<<<checking AppCacheDBHelper.updateAppInstallStatus() e " + e);
        }


        return is_updated;
    }

    public List<AppInfo> fetchAppListByPackageName(String package_name, boolean fetch_installed) {
        SQLiteDatabase db = getReadableDatabase();
        // Only the first eight columns are selected, so the installed flag and version name are
        // not read back. The two-argument createAppInfo fills the flag from fetch_installed
        // instead.
        String[] select = {TAG_PKG_NAME, TAG_APP_NAME, TAG_APP_ICON, TAG_APP_VERSION,
                TAG_APP_PATH, TAG_APP_SIZE, TAG_APP_INSTALLED, TAG_APP_PERMISSIONS};
        String where = TAG_PKG_NAME + "=? AND " + TAG_IS_INSTALLED + "=?";

        Cursor cursor = db.query(TABLE_NAME, select, where, new String[]{package_name, fetch_installed ? INSTALLED_TAG : UNINSTALLED_TAG},
                null, null, TAG_APP_VERSION + " DESC");
        List<AppInfo> appInfoList = new ArrayList<>();
        cursor.moveToFirst();


        // For an empty result isAfterLast is already true after moveToFirst, so the loop is
        // skipped and an empty list is returned.
        while (!cursor.isAfterLast()) {
            AppInfo appInfo = createAppInfo(fetch_installed, cursor);
            if (appInfo != null)
                appInfoList.add(appInfo);
            cursor.moveToNext();
        }
        cursor.close();
        return appInfoList;
    }

    /**
     * Reads columns strictly by position 0 to 7. The cursor must therefore start with package
     * name, app name, icon, version, path, size, install time and permissions, in that order.
     */
    private AppInfo createAppInfo(boolean fetch_installed, Cursor cursor) {
        AppInfo appInfo = new AppInfo(cursor.getString(0));
        appInfo.setAppName(cursor.getString(1));
        appInfo.setAppIcon(BitmapFactory.decodeByteArray(cursor.getBlob(2), 0, cursor.getBlob(2).length));
        appInfo.setAppVersion(cursor.getInt(3));
        appInfo.setPath(cursor.getString(4));
        appInfo.setAppSize(cursor.getLong(5));
        appInfo.setAppInstalledDate(cursor.getLong(6));
        // The stored permissions text is split on '#', so "A#B" becomes the array ["A", "B"].
        appInfo.setAppPermissions(cursor.getString(7).split("#"));
        appInfo.setApkInstalled(fetch_installed);
        return appInfo;
    }

    private AppInfo createAppInfo(Cursor cursor) {
        // Only a value of 1 in column 8 counts as installed.
        AppInfo appInfo = createAppInfo(cursor.getInt(8) == 1, cursor);
        appInfo.setAppVersionName(cursor.getString(9));
        return appInfo;
    }


    /**
     * Install time, version code and name, requested permissions and APK path come straight from
     * PackageInfo. The label and icon come from the PackageManager, and the size is the byte
     * length of the file at publicSourceDir.
     */
    public AppInfo createAppInfo(PackageInfo pkgInfo, PackageManager pm) {
        AppInfo appInfo = new AppInfo(pkgInfo.packageName);
        appInfo.setAppInstalledDate(pkgInfo.firstInstallTime);
        appInfo.setAppVersion(pkgInfo.versionCode);
        appInfo.setAppVersionName(pkgInfo.versionName);
        appInfo.setAppPermissions(pkgInfo.requestedPermissions);
        appInfo.setPath(pkgInfo.applicationInfo.publicSourceDir);
        appInfo.setAppName(pm.getApplicationLabel(pkgInfo.applicationInfo).toString());
        appInfo.setAppSize(new File(pkgInfo.applicationInfo.publicSourceDir).length());
        appInfo.setAppIcon(Utility.drawableToBitmap(pm.getApplicationIcon(pkgInfo.applicationInfo)));
        // Installed status is checked separately through Utility rather than assumed from having a
        // PackageInfo.
        appInfo.setApkInstalled(Utility.isPackageInstalled(context, pkgInfo.packageName));
        return appInfo;
    }


    public boolean insertApp(AppInfo appInfo) {
        boolean is_inserted = false;
        try {
            if (appInfo != null) {
                SQLiteDatabase db = getWritableDatabase();
                ContentValues contentValues = new ContentValues();

                contentValues.put(TAG_PKG_NAME, appInfo.getPackageName());
                contentValues.put(TAG_APP_NAME, appInfo.getAppName());
                // The icon bitmap is turned into bytes for the BLOB column, and createAppInfo
                // decodes those bytes again with BitmapFactory.
                contentValues.put(TAG_APP_ICON, Utility.bitmapToByteArray(appInfo.getAppIconBitmap()));
                contentValues.put(TAG_APP_VERSION, appInfo.getAppVersion());
                contentValues.put(TAG_APP_VERSION_NAME,appInfo.getAppVersionName());
                contentValues.put(TAG_APP_PATH, appInfo.getPath());
                contentValues.put(TAG_APP_SIZE, appInfo.getAppSize());
                contentValues.put(TAG_APP_INSTALLED, appInfo.getAppInstalledDate());
                // The permissions are stored through toString, and the readers split that text on
                // '#'.
                contentValues.put(TAG_APP_PERMISSIONS, appInfo.getPermissions().toString());
                System.out.println("<<<checking insert " + appInfo.getPermissions().toString());
                if (appInfo.isApkInstalled()) {
                    contentValues.put(TAG_IS_INSTALLED, Integer.valueOf(INSTALLED_TAG));
                } else {
                    contentValues.put(TAG_IS_INSTALLED, Integer.valueOf(UNINSTALLED_TAG));
                }
                db.insert(TABLE_NAME, null, contentValues);
                // This is set once insert is called, whatever row id insert returns, so only a
                // caught exception leaves the result false.
                is_inserted = true;
            }
        } catch (Exception e) {
            System.out.println("<<<checking AppCacheDBHelper.insertApp() e " + e);
        }

        return is_inserted;
    }

    public boolean isApkInstalled(AppInfo appInfo) {
        boolean is_installed = false;
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        // The version code is concatenated into the SQL as a number, so version 42 gives
        // app_version=42, while only the package name is bound. True means an installed row of
        // exactly this version exists.
        String selection = TAG_PKG_NAME + "=? AND " + TAG_IS_INSTALLED + "=1 AND " + TAG_APP_VERSION + "=" + appInfo.getAppVersion();
        String[] selectionArgs = {appInfo.getPackageName()};
        Cursor cursor = sqLiteDatabase.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
        if (cursor.getCount() > 0)
            is_installed = true;
        cursor.close();
        return is_installed;
    }

    public boolean isAppArchived(AppInfo appInfo){
        boolean is_archived = false;
        SQLiteDatabase db = getReadableDatabase();

        // Same lookup as isApkInstalled but for flag 0, so true means an uninstalled row of
        // exactly this version code exists.
        String selection = TAG_PKG_NAME+"=? AND "+TAG_IS_INSTALLED+"=0 AND "+TAG_APP_VERSION+"="+appInfo.getAppVersion();

        String[] selectarg = {appInfo.getPackageName()};


        Cursor cursor = db.query(TABLE_NAME, null, selection, selectarg, null, null, null);

        if(cursor.getCount()>0){
            is_archived = true;
        }

        cursor.close();

        return is_archived;
    }

    public void removeApp(String packageName) {
        SQLiteDatabase db = getWritableDatabase();
        // Deletes only installed rows for the package, so rows with flag 0 remain.
        db.delete(TABLE_NAME, TAG_PKG_NAME + "=? AND " + TAG_IS_INSTALLED + "=1", new String[]{packageName});
    }

    public void removeApp(AppInfo appInfo) {
        if (appInfo != null) {
            SQLiteDatabase db = getWritableDatabase();
            String selection = "DELETE FROM " + TABLE_NAME + " WHERE " + TAG_PKG_NAME + "=? AND " + TAG_APP_VERSION + "=? AND " + TAG_IS_INSTALLED + "=?";
            // The Boolean argument is bound as 1 or 0, so it lines up with the stored flag, and
            // only rows with this package, version and state are deleted.
            Object[] objects = {appInfo.getPackageName(), appInfo.getAppVersion(), appInfo.isApkInstalled()};
            db.execSQL(selection, objects);
        }

    }

    public void clearAppsOnInstallStatus(String is_installed_condition) {
        SQLiteDatabase db = getWritableDatabase();
        // The value is bound as the flag to compare, so "1" clears installed rows and "0" clears
        // uninstalled ones.
        String command = "DELETE" + " FROM " + TABLE_NAME + " WHERE " + TAG_IS_INSTALLED + "=?";
        db.setLockingEnabled(true);
        db.execSQL(command, new Object[]{is_installed_condition});
        db.setLockingEnabled(false);
    }
}
