/*
 * Drives MainActivity end to end under Robolectric. setUp installs Alpha (version 3) and Beta
 * (version 7) through TestApps and notes the storage folder. Each test launches the activity, acts
 * through the views, and checks lists, files, dialogs and started intents. The helpers find rows
 * by their shown name, read adapter items, tick rows by item clicks and call TestApps.idle after
 * button clicks. The h1200dp qualifier gives a tall screen, so the rows of these short lists are
 * laid out as children that row and shown can walk.
 */
package com.lorronor.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class MainActivityTest {

    private static final String APK_TYPE = "application/vnd.android.package-archive";
    private Activity activity;
    private File storage;

    @Before
    public void setUp() throws Exception {
        TestApps.setUp();
        TestApps.install("com.example.alpha", "Alpha", 3);
        TestApps.install("com.example.beta", "Beta", 7);
        storage = new File(AppPreference.getInstance(TestApps.app()).getStorageLocation());
    }

    private ListView list(int id) {
        return (ListView) activity.findViewById(id);
    }

    /** Row of the list that shows the app with this name. */
    private View row(int listId, String name) {
        // Only rows laid out on screen are children, so a name scrolled out of view fails here as
        // not shown.
        ListView list = list(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.app_name)).getText().toString()))
                return row;
        }
        throw new AssertionError(name + " is not shown");
    }

    private void tapRow(int listId, String name) {
        ListView list = list(listId);
        View row = row(listId, name);
        int position = list.getPositionForView(row);
        // An item click is the same tap a user makes on the row, and the tests use it to tick or
        // untick that row.
        list.performItemClick(row, position, 0);
    }

    private List<String> names(int listId) {
        List<String> names = new ArrayList<String>();
        ListView list = list(listId);
        // Walks adapter items rather than views, so rows off screen count too. Null items are ad
        // slots and are skipped.
        for (int i = 0; i < list.getCount(); i++) {
            AppInfo appInfo = (AppInfo) list.getItemAtPosition(i);
            if (appInfo != null)
                names.add(appInfo.getAppName());
        }
        return names;
    }

    private String status(int listId, String name) {
        return ((TextView) row(listId, name).findViewById(R.id.txt_archived)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        TestApps.idle();
    }

    /** Clicks a button of the tab that holds the given list. */
    private void click(int listId, int buttonId) {
        ((View) list(listId).getParent()).findViewById(buttonId).performClick();
        // The button is looked up from the list's parent because both tabs use the same button
        // ids, so this reaches the button of that tab.
        TestApps.idle();
    }

    private void launch() throws Exception {
        activity = TestApps.launch().get();
    }

    /** Puts a copy of an app that is no longer installed into the cache, as a backup would. */
    private void archive(String pkg, String name) throws Exception {
        // Installing yields an apk path for the copy. Deleting the package afterwards leaves a
        // copy whose app is not installed.
        File apk = new File(TestApps.install(pkg, name, 2).applicationInfo.publicSourceDir);
        shadowOf(TestApps.app().getPackageManager()).deletePackage(pkg);
        AppInfo appInfo = new AppInfo(pkg);
        appInfo.setAppName(name);
        appInfo.setAppVersion(2);
        appInfo.setAppVersionName("2.0");
        appInfo.setPath(apk.getPath());
        appInfo.setAppPermissions(new String[]{"android.permission.INTERNET"});
        // apkInstalled keeps its default false, so the row lands on the archived side.
        AppCacheDBHelper.getInstance(TestApps.app()).insertApp(appInfo);
    }

    @Test
    public void mainScreenShowsBothTabsAndTheInstalledApps() throws Exception {
        launch();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals("Installed", pager.getAdapter().getPageTitle(0));
        assertEquals("Archived", pager.getAdapter().getPageTitle(1));
        // The app itself appears among the installed rows, ahead of Alpha and Beta.
        assertEquals("[App Backup & Security, Alpha, Beta]", names(R.id.installed_list).toString());
        View alpha = row(R.id.installed_list, "Alpha");
        // The version cell shows "V" followed by the version name.
        assertEquals("V3.0", ((TextView) alpha.findViewById(R.id.app_per_count)).getText());
        assertTrue(((TextView) alpha.findViewById(R.id.txt_size_date)).getText().toString().endsWith("KB | 1970-01-01"));
        assertTrue(names(R.id.archived_list).isEmpty());
    }

    @Test
    public void backupCopiesTheTickedApksAndListsThemAsArchived() throws Exception {
        launch();
        click(R.id.btn_backup);
        // With nothing ticked, backup only shows the prompt and does not create the storage
        // folder.
        assertEquals("Please select at least one app", ShadowToast.getTextOfLatestToast());
        assertFalse(storage.exists());

        // Alpha is ticked through its check box and Beta through a row tap, which covers both ways
        // of selecting.
        row(R.id.installed_list, "Alpha").findViewById(R.id.app_select).performClick();
        tapRow(R.id.installed_list, "Beta");
        click(R.id.btn_backup);
        TestApps.idle();
        android.app.Dialog progress = ShadowDialog.getShownDialogs().get(0);
        assertTrue(progress.isShowing());
        // Three seconds of main-looper time pass before the progress dialog is expected to close.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertFalse(progress.isShowing());

        // Copies are named after the app name, not the package.
        assertTrue(new File(storage, "Alpha.apk").exists());
        assertTrue(new File(storage, "Beta.apk").exists());
        assertEquals("Archived", status(R.id.installed_list, "Alpha"));
        assertEquals("Archived", status(R.id.installed_list, "Beta"));
        // Only ticked apps gain the Archived status; the app itself was not ticked.
        assertEquals("", status(R.id.installed_list, "App Backup & Security"));
        assertEquals("[Alpha, Beta]", names(R.id.archived_list).toString());
        assertEquals(new File(storage, "Alpha.apk").getPath(),
                ((AppInfo) list(R.id.archived_list).getItemAtPosition(0)).getPath());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button of the dialog shown after the backup moves the pager to page 1, the
        // archived tab.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApps.idle();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void reloadReadsEachTabFromTheCacheAgain() throws Exception {
        launch();
        archive("com.example.gone", "Gone");
        // An archive made after launch stays hidden until that tab reloads from the cache.
        assertTrue(names(R.id.archived_list).isEmpty());
        click(R.id.archived_list, R.id.btn_reload);
        assertEquals("[Gone]", names(R.id.archived_list).toString());

        // Gamma goes into the cache directly, because the package manager is not read again on
        // reload.
        AppCacheDBHelper.getInstance(TestApps.app()).addPackageInfo(TestApps.install("com.example.gamma", "Gamma", 1));
        click(R.id.installed_list, R.id.btn_reload);
        assertEquals("[App Backup & Security, Alpha, Beta, Gamma]", names(R.id.installed_list).toString());
    }

    @Test
    public void selectAllTicksEveryRowAndASecondTapClearsThem() throws Exception {
        launch();
        ListView list = list(R.id.installed_list);
        View selectAll = ((View) list.getParent()).findViewById(R.id.btn_selectall);
        click(R.id.installed_list, R.id.btn_selectall);
        assertTrue(selectAll.isSelected());
        for (int i = 0; i < list.getChildCount(); i++)
            assertTrue(((android.widget.CheckBox) list.getChildAt(i).findViewById(R.id.app_select)).isChecked());

        click(R.id.installed_list, R.id.btn_selectall);
        assertFalse(selectAll.isSelected());
        for (int i = 0; i < list.getChildCount(); i++)
            assertFalse(((android.widget.CheckBox) list.getChildAt(i).findViewById(R.id.app_select)).isChecked());

        // Ticking every app one by one must select the select-all button just as the button itself
        // does, and unticking one must clear it.
        for (String name : names(R.id.installed_list))
            tapRow(R.id.installed_list, name);
        assertTrue(selectAll.isSelected());
        tapRow(R.id.installed_list, "Alpha");
        assertFalse(selectAll.isSelected());
    }

    @Test
    public void restoreStartsAnInstallForEachTickedCopy() throws Exception {
        archive("com.example.gone", "Gone");
        archive("com.example.lost", "Lost");
        launch();
        // Before restore, the archived row shows no status, since its package was deleted.
        assertEquals("", status(R.id.archived_list, "Gone"));
        tapRow(R.id.archived_list, "Gone");
        tapRow(R.id.archived_list, "Lost");
        activity.findViewById(R.id.btn_restore).performClick();
        // The status changes as soon as restore is pressed, before the install intents are read.
        assertEquals("Installed", status(R.id.archived_list, "Gone"));
        TestApps.idle();

        List<String> installed = new ArrayList<String>();
        // Each ticked copy starts one ACTION_VIEW intent with the apk type. The names are sorted
        // because only the set is checked, not the order.
        for (Intent install; (install = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals(APK_TYPE, install.getType());
            installed.add(new File(install.getData().getPath()).getName());
        }
        java.util.Collections.sort(installed);
        assertEquals("[com.example.gone.apk, com.example.lost.apk]", installed.toString());
        assertEquals("Installed", status(R.id.archived_list, "Gone"));
        assertEquals("Installed", status(R.id.archived_list, "Lost"));
    }

    private List<String> shown(int listId) {
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < list(listId).getChildCount(); i++)
            shown.add(((TextView) list(listId).getChildAt(i).findViewById(R.id.app_name)).getText().toString());
        return shown;
    }

    @Test
    public void aReloadedSpacerRowShowsNoApp() throws Exception {
        for (String name : new String[]{"One", "Two", "Three", "Four"})
            archive("com.example." + name.toLowerCase(), name);
        TestApps.install("com.example.gamma", "Gamma", 1);
        launch();
        click(R.id.archived_list, R.id.btn_reload);
        // After a reload, a spacer row with no name appears after the third app on each tab, so
        // four copies show as [One, Two, Three, , Four].
        assertEquals("[One, Two, Three, , Four]", shown(R.id.archived_list).toString());
        click(R.id.installed_list, R.id.btn_reload);
        assertEquals("[App Backup & Security, Alpha, Beta, , Gamma]", shown(R.id.installed_list).toString());
    }

    @Test
    public void shareSendsTheTickedCopiesAsApkFiles() throws Exception {
        archive("com.example.gone", "Gone");
        archive("com.example.lost", "Lost");
        launch();
        tapRow(R.id.archived_list, "Gone");
        tapRow(R.id.archived_list, "Lost");
        // On the archived tab, the button with this id sends the ticked copies, so the next
        // started activity is the share chooser.
        click(R.id.archived_list, R.id.btn_selectall);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(APK_TYPE, send.getType());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Each copy becomes one file URI, in list order.
        assertEquals(2, uris.size());
        assertEquals("file", uris.get(0).getScheme());
        assertTrue(uris.get(1).getPath().endsWith("com.example.lost.apk"));
    }

    @Test
    public void tappingTheVersionShowsThePermissions() throws Exception {
        archive("com.example.gone", "Gone");
        launch();
        row(R.id.installed_list, "Alpha").findViewById(R.id.app_per_count).performClick();
        // Tapping the version cell opens the permissions dialog, one numbered permission per line.
        // Alpha was installed with two permissions and the copy with one.
        assertEquals("1-android.permission.INTERNET\n2-android.permission.CAMERA\n",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        row(R.id.archived_list, "Gone").findViewById(R.id.app_per_count).performClick();
        assertEquals("1-android.permission.INTERNET\n",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void selectAllAfterAReloadBacksUpTheAppsPastTheAdSlot() throws Exception {
        TestApps.install("com.example.gamma", "Gamma", 1);
        launch();
        click(R.id.installed_list, R.id.btn_reload);
        // Position 3 is the null slot that the reload adds.
        assertEquals(null, list(R.id.installed_list).getItemAtPosition(3));
        click(R.id.installed_list, R.id.btn_selectall);
        // Select all must skip the slot and still tick every app, so all four installed apps are
        // copied, the app itself included.
        click(R.id.btn_backup);
        TestApps.idle();
        String[] copies = storage.list();
        java.util.Arrays.sort(copies);
        assertArrayEquals(new String[]{"Alpha.apk", "App Backup & Security.apk", "Beta.apk", "Gamma.apk"}, copies);

        click(R.id.archived_list, R.id.btn_reload);
        ListView archived = list(R.id.archived_list);
        assertEquals(null, archived.getItemAtPosition(3));
        for (int i = 0; i < archived.getCount(); i++)
            archived.performItemClick(archived.getChildAt(i), i, 0);
        click(R.id.btn_restore);
        int installs = 0;
        while (shadowOf(activity).getNextStartedActivity() != null)
            installs++;
        assertEquals(4, installs);
    }
}
