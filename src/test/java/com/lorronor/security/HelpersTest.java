/*
 * Tests the app-cache helper, AppInfo's permission text, AppPreference's backup list and the
 * Utility and Utils helpers under Robolectric. Each test first calls TestApps.setUp, then works on
 * the cache singleton for the test application. The app helper inserts rows. describe turns a list
 * into "package:version:installed" strings, so a whole list can be compared in one assertion.
 */
package com.lorronor.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import com.lorronor.security.util.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    private Application context;
    private AppCacheDBHelper cache;

    @Before
    public void setUp() throws Exception {
        TestApps.setUp();
        context = TestApps.app();
        cache = AppCacheDBHelper.getInstance(context);
    }

    /**
     * Builds and inserts one row. For "a.one" with version 3 it sets name "one", version name
     * "3.0" and path "/data/app/a.one.apk". The insert must report success.
     */
    private AppInfo app(String pkg, int version, boolean installed, String... permissions) {
        AppInfo appInfo = new AppInfo(pkg);
        appInfo.setAppName(pkg.substring(pkg.lastIndexOf('.') + 1));
        appInfo.setAppVersion(version);
        appInfo.setAppVersionName(version + ".0");
        appInfo.setPath("/data/app/" + pkg + ".apk");
        appInfo.setApkInstalled(installed);
        appInfo.setAppPermissions(permissions);
        assertTrue(cache.insertApp(appInfo));
        return appInfo;
    }

    private static List<String> describe(List<AppInfo> list) {
        List<String> rows = new ArrayList<String>();
        for (AppInfo appInfo : list)
            rows.add(appInfo.getPackageName() + ":" + appInfo.getAppVersion() + ":" + appInfo.isApkInstalled());
        return rows;
    }

    @Test
    public void cacheSplitsInstalledAppsFromArchivedCopies() {
        app("a.one", 1, true);
        app("a.one", 2, false);
        app("a.two", 5, false);
        // The same package can sit in both states with different versions, and each fetch returns
        // only its own state.
        assertEquals("[a.one:1:true]", describe(cache.fetchAppList(true)).toString());
        assertEquals("[a.one:2:false, a.two:5:false]", describe(cache.fetchAppList(false)).toString());
    }

    @Test
    public void fetchAppListByPackageNameGivesThatStateNewestFirst() {
        app("a.one", 1, false, "p.A", "p.B");
        app("a.one", 3, false);
        app("a.one", 2, true);
        app("a.two", 9, false);
        // Only a.one rows of the requested state come back, highest version first, so version 3
        // comes before version 1. The installed version 2 and a.two are left out.
        List<AppInfo> archived = cache.fetchAppListByPackageName("a.one", false);
        assertEquals("[a.one:3:false, a.one:1:false]", describe(archived).toString());
        assertEquals("p.A#p.B", archived.get(1).getPermissions().toString());
        assertEquals("/data/app/a.one.apk", archived.get(1).getPath());
        assertEquals("[a.one:2:true]", describe(cache.fetchAppListByPackageName("a.one", true)).toString());
    }

    @Test
    public void installedAndArchivedChecksMatchTheExactVersion() {
        AppInfo installed = app("a.one", 2, true);
        AppInfo archived = app("a.one", 1, false);
        // The checks compare both state and version. Version 2 installed is not archived, even
        // though version 1 of the package is.
        assertTrue(cache.isApkInstalled(installed));
        assertFalse(cache.isAppArchived(installed));
        assertTrue(cache.isAppArchived(archived));
        assertFalse(cache.isApkInstalled(archived));
    }

    @Test
    public void removeAppDeletesOnlyTheMatchingRows() {
        app("a.one", 1, true);
        AppInfo copy = app("a.one", 1, false);
        app("a.one", 2, false);
        // Removing by package name drops only the installed row, and both archived copies stay.
        // Removing by AppInfo then drops just the copy with that version.
        cache.removeApp("a.one");
        assertEquals("[a.one:1:false, a.one:2:false]", describe(cache.fetchAppList(false)).toString());
        assertTrue(cache.fetchAppList(true).isEmpty());
        cache.removeApp(copy);
        assertEquals("[a.one:2:false]", describe(cache.fetchAppList(false)).toString());
    }

    @Test
    public void installStatusUpdatesAndClearsEveryRowOfThatState() {
        app("a.one", 1, true);
        app("a.one", 2, true);
        app("a.two", 1, true);
        // The update matches by package name, so both a.one rows move to the archived state
        // whatever their version. A null AppInfo reports false.
        assertTrue(cache.updateAppInstallStatus(new AppInfo("a.one"), false));
        assertFalse(cache.updateAppInstallStatus(null, false));
        assertEquals("[a.one:1:false, a.one:2:false]", describe(cache.fetchAppList(false)).toString());
        // Status "0" is the not-installed state, so this call empties the archived side and leaves
        // a.two's installed row.
        cache.clearAppsOnInstallStatus("0");
        assertTrue(cache.fetchAppList(false).isEmpty());
        assertEquals("[a.two:1:true]", describe(cache.fetchAppList(true)).toString());
    }

    @Test
    public void permissionsRoundTripThroughTheCache() {
        app("a.one", 1, true, "android.permission.INTERNET", "android.permission.CAMERA");
        app("a.none", 1, true);
        AppInfo read = cache.getAppInfobyPackage("a.one");
        assertEquals("android.permission.INTERNET#android.permission.CAMERA", read.getPermissions().toString());
        assertEquals("1.0", read.getAppVersionName());
        // A package without permissions reads back as empty text. An unknown package gives null
        // rather than an empty AppInfo.
        assertEquals("", cache.getAppInfobyPackage("a.none").getPermissions().toString());
        assertNull(cache.getAppInfobyPackage("a.missing"));
    }

    @Test
    public void backupListShiftsTheLaterEntriesOnClear() {
        AppPreference preference = AppPreference.getInstance(context);
        // The storage location defaults to an AppBackup folder at the top of external storage.
        assertEquals(Environment.getExternalStorageDirectory() + "/AppBackup", preference.getStorageLocation());
        preference.setBackupPkg("a");
        preference.setBackupPkg("b");
        preference.setBackupPkg("c");
        // Clearing index 1 of [a, b, c] moves c down into its place. Clearing index 0 of an empty
        // list leaves the count at 0.
        preference.clearBackup(1);
        assertEquals("[a, c]", preference.getBackupList().toString());
        preference.clearBackup(1);
        preference.clearBackup(0);
        assertTrue(preference.getBackupList().isEmpty());
        preference.clearBackup(0);
        assertEquals(0, preference.getBackupCount());
    }

    @Test
    public void utilityFormatsSizesPermissionsAndLanguages() throws Exception {
        // Sizes step by 1024, each with one decimal: 512 / 1024 is 0.5KB, 1572864 / 1048576 is
        // 1.5MB and 2147483648 / 1073741824 is 2.0GB.
        assertEquals("0.5KB", Utility.formatSize(512));
        assertEquals("1.5MB", Utility.formatSize(1572864));
        assertEquals("2.0GB", Utility.formatSize(2147483648L));
        // getPermissions numbers each entry from 1 and ends every line with a newline.
        // getHashPermissions only puts '#' between entries.
        assertEquals("1-a\n2-b\n", Utility.getPermissions(new String[]{"a", "b"}).toString());
        assertEquals("a#b", Utility.getHashPermissions(new String[]{"a", "b"}).toString());
        assertEquals("", Utility.getHashPermissions(new String[0]).toString());
        assertEquals("en", Utility.getLcode(0));
        assertEquals("en", Utility.getLcode(4));
        assertEquals("hi", Utility.getLcode(10));
        assertEquals("system", Utility.getLcode(11));

        File png = new File(context.getCacheDir(), "icon.png");
        assertTrue(Utility.saveBitmapToFile(png.getPath(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        assertTrue(png.length() > 0);
        // icon.png is a file, so a path under it cannot be written, and the save reports false.
        assertFalse(Utility.saveBitmapToFile(new File(png, "x.png").getPath(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void utilsJoinPathsAndTellTheUser() {
        assertEquals("/sdcard/x.apk", Utils.buildFullPath("/sdcard", "/x.apk"));
        assertEquals("/sdcard/x.apk", Utils.buildFullPath("/sdcard/", "x.apk"));
        // The relative path drops the base and its slash. A different folder gives null, as does
        // the base itself. So does a base that only matches as text, such as "/a" against "/ab".
        assertEquals("b/c", Utils.getDirectoryRelativePath("/a/b/c", "/a"));
        assertEquals("b/c", Utils.getDirectoryRelativePath("/a/b/c", "/a/"));
        assertNull(Utils.getDirectoryRelativePath("/x/b/c", "/a"));
        assertNull(Utils.getDirectoryRelativePath("/ab/c", "/a"));
        assertNull(Utils.getDirectoryRelativePath("/a", "/a"));

        Utils.noticeSDCardNotMounted(context);
        assertEquals("External storage is not mounted", ShadowToast.getTextOfLatestToast());
        Utils.noticeNoItemSelected(context);
        assertEquals("Please select at least one app", ShadowToast.getTextOfLatestToast());

        android.app.Activity activity = org.robolectric.Robolectric.setupActivity(android.app.Activity.class);
        Utils.sendFeedbackByEmail(activity, "Backup");
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("Backup Feedback", feedback.getStringExtra(Intent.EXTRA_SUBJECT));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // System.out is swapped to catch the log output and is put back in finally, so later tests
        // still print normally even if log throws.
        System.setOut(new PrintStream(bytes, true));
        try {
            Utils.log("quiet");
        } finally {
            System.setOut(out);
        }
        // Output is expected only when Utils.isDebug is set, so the assertion holds for either
        // setting.
        assertEquals(Utils.isDebug ? "quiet\n" : "", bytes.toString());
    }
}
