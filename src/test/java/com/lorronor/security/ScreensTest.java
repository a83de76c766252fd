/*
 * Robolectric tests for three screens opened from the launcher activity's options menu: the RAM
 * boost list, the virus scan and the APK scan. Before each test, three apps are installed, in an
 * order unlike their labels, and the launcher screen is started into the main field. Each test
 * reaches its screen through open, which clicks a menu item, checks which class the started intent
 * names and builds that class from the same intent. Helpers that drain or step the main looper
 * decide when the screens' posted work runs. The assertions below expect the boost list to lay out
 * its rows as child views.
 */
package com.lorronor.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ScreensTest {

    /**
     * The launcher screen, started anew in each setUp; every open clicks its options menu.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        // The reset runs before any install or launch, so the launched screen fills a fresh app
        // cache rather than one left by an earlier test.
        TestApps.setUp();
        // Installed out of label order with distinct version codes, so an alphabetical list in the
        // assertions shows that the screen orders rows itself.
        TestApps.install("com.example.gamma", "Gamma", 1);
        TestApps.install("com.example.beta", "Beta", 7);
        TestApps.install("com.example.alpha", "Alpha", 3);
        main = TestApps.launch().get();
    }

    /**
     * Opens a screen the way a user does and returns its controller after create, start and
     * resume. Building from the intent that was really started keeps its extras. idle then runs
     * whatever the screen posted to the main looper during setup, such as task results.
     */
    private <T extends Activity> ActivityController<T> open(int item, Class<T> screen) {
        shadowOf(main).clickMenuItem(item);
        // getNextStartedActivity removes the intent it returns, so each call to open consumes
        // exactly one started activity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        TestApps.idle();
        return controller;
    }

    @Test
    public void boostKillsTheTickedAppsAndRemovesTheirRows() {
        // Fixed memory figures keep the percentages stable: after a boost, the label reads 75%,
        // which is (1000 − 250) / 1000.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 1000;
        memory.availMem = 250;
        ActivityManager am = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setMemoryInfo(memory);
        // Broadcasts from the launch are cleared, so get(0) below is the first broadcast the boost
        // screen sends as it opens.
        shadowOf(TestApps.app()).clearBroadcastIntents();
        RamBoostActivity boost = open(R.id.action_ramboost, RamBoostActivity.class).get();
        assertEquals("ON_GOING_RAM", shadowOf(TestApps.app()).getBroadcastIntents().get(0).getAction());
        TextView ram = boost.findViewById(R.id.txt_ramstatus);
        assertEquals("  RAM in use: 105%", ram.getText().toString());
        ListView list = boost.findViewById(R.id.ramboost_list);
        // The app under test is listed along with the three installed ones, and all four are
        // sorted by label.
        assertEquals("[Alpha, App Backup & Security, Beta, Gamma]", names(list).toString());

        // Boosting with nothing ticked only shows a toast and leaves the list as it is.
        boost.findViewById(R.id.btn_boost).performClick();
        assertEquals("No app selected ", ShadowToast.getTextOfLatestToast());

        // Rows are ticked in two ways: Alpha through its own select view, and Beta (position 2)
        // through a list item click. Boosting removes exactly those two rows.
        list.getChildAt(0).findViewById(R.id.app_select).performClick();
        list.performItemClick(list.getChildAt(2), 2, 0);
        boost.findViewById(R.id.btn_boost).performClick();
        assertEquals("2 apps boosted", ShadowToast.getTextOfLatestToast());
        assertEquals("[App Backup & Security, Gamma]", names(list).toString());
        assertEquals("  RAM in use: 75%", ram.getText().toString());

        // Select-all marks its button as selected. Boosting everything then empties the list and
        // clears that mark again.
        View selectAll = boost.findViewById(R.id.btn_selectall);
        selectAll.performClick();
        assertTrue(selectAll.isSelected());
        boost.findViewById(R.id.btn_boost).performClick();
        assertEquals("All apps boosted", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getCount());
        assertFalse(selectAll.isSelected());

        // Load tasks are queued here instead of run, so the next screen can be used while its list
        // is still loading. The override holds until the next setUp replaces it.
        List<Runnable> loads = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        // The apps boosted above are still installed, so once the queued load runs, the new screen
        // lists all four. The select-all tapped before the load has ended up cleared.
        RamBoostActivity loading = open(R.id.action_ramboost, RamBoostActivity.class).get();
        loading.findViewById(R.id.btn_selectall).performClick();
        loading.findViewById(R.id.btn_boost).performClick();
        loads.get(0).run();
        TestApps.idle();
        assertFalse(loading.findViewById(R.id.btn_selectall).isSelected());
        assertEquals(4, ((ListView) loading.findViewById(R.id.ramboost_list)).getCount());
    }

    /**
     * Labels are read from the adapter's items rather than from child views, so rows scrolled off
     * screen are counted too.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++)
            names.add(((AppInfo) list.getItemAtPosition(i)).getAppName());
        return names;
    }

    /** Records every text the view shows. */
    private static List<String> watch(TextView view) {
        final List<String> shown = new ArrayList<String>();
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // afterTextChanged receives the whole new text, so each setText adds one entry. The
            // returned list is live and keeps filling as the screen updates.
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        return shown;
    }

    /** Runs the scan's ticks one by one on the main thread until the scan stops. */
    private static void waitForScan(VirusScanAct scan) throws InterruptedException {
        // A wall-clock cap of 20 seconds: a scan that never stops ends the loop instead of hanging
        // the test, and the assertions that follow then fail.
        long end = System.currentTimeMillis() + 20000;
        while (scan.isscanning && System.currentTimeMillis() < end) {
            // An idle looper means the scan's next tick has not been posted yet, so the loop
            // sleeps briefly. Otherwise exactly one task runs, and isscanning is checked again
            // between ticks.
            if (shadowOf(Looper.getMainLooper()).isIdle())
                Thread.sleep(5);
            else
                shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @Test
    public void scansStepThroughEveryInstalledPackage() throws Exception {
        ActivityController<VirusScanAct> controller = open(R.id.action_virusscan, VirusScanAct.class);
        VirusScanAct scan = controller.get();
        // total counts every installed package, including the app under test, so the counter ends
        // at total/total.
        int total = main.getPackageManager().getInstalledPackages(0).size();
        TextView scantext = scan.findViewById(R.id.scantext);
        // Both scan buttons must give the same result. Watchers from the first pass stay attached,
        // but each pass records into fresh lists.
        for (int button : new int[]{R.id.normalScan, R.id.fastscan}) {
            List<String> labels = watch(scantext);
            List<String> counts = watch((TextView) scan.findViewById(R.id.countdown));
            scan.findViewById(button).performClick();
            waitForScan(scan);
            assertTrue(labels.toString(), labels.containsAll(java.util.Arrays.asList("Alpha", "Beta", "Gamma")));
            assertEquals("1/" + total, counts.get(0));
            assertEquals(total + "/" + total, counts.get(counts.size() - 1));
            // At the end of each scan, the seek arc rests at 150, a toast reports completion, the
            // prompt text returns and the countdown is hidden.
            assertEquals(150, scan.mSeekArc.getProgress());
            assertEquals("Scan complete", ShadowToast.getTextOfLatestToast());
            assertEquals("Tap a scan to check your apps", scantext.getText().toString());
            assertEquals(View.GONE, scan.findViewById(R.id.countdown).getVisibility());
        }

        scan.findViewById(R.id.fastscan).performClick();
        assertTrue(scan.isscanning);
        // Waits until the scan has posted work, so the pause below lands in the middle of a
        // running scan.
        while (shadowOf(Looper.getMainLooper()).isIdle())
            Thread.sleep(5);
        controller.pause();
        assertFalse(scan.isscanning);
        // The sleep gives any background step time to post late ticks, and idle runs them. The
        // assertions then check that none of them restarts the scan or changes the reset labels.
        Thread.sleep(200);
        TestApps.idle();
        assertFalse(scan.isscanning);
        assertEquals("Tap a scan to check your apps", scantext.getText().toString());
        assertEquals(View.GONE, scan.findViewById(R.id.countdown).getVisibility());
    }

    /**
     * Captures standard output while run executes and keeps only the lines that carry the screen's
     * diagnostic prefix, with the prefix cut off.
     */
    private static List<String> printedBy(Runnable run) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Autoflush pushes each println into bytes as it is written. The finally block restores
        // the real stream even if run throws.
        System.setOut(new PrintStream(bytes, true));
        try {
            run.run();
        } finally {
            System.setOut(out);
        }
        List<String> lines = new ArrayList<String>();
        for (String line : bytes.toString().split("\n"))
            if (line.startsWith("<<<checking APKScanAct.getData() "))
                lines.add(line.substring("<<<checking APKScanAct.getData() ".length()));
        return lines;
    }

    @Test
    public void apkScanCountsTheApkFilesOfTheMediaStore() {
        // With an empty media store, the screen prints two values, both 0.
        List<String> empty = printedBy(() -> open(R.id.action_apkscan, APKScanAct.class));
        assertEquals("[0, 0]", empty.toString());

        // Two of the three rows are APKs by both name and MIME type, and the last printed value
        // must count exactly those two.
        for (String name : new String[]{"one.apk", "two.apk", "notes.txt"}) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, name);
            values.put(MediaStore.Files.FileColumns.MIME_TYPE, name.endsWith(".apk")
                    ? "application/vnd.android.package-archive" : "text/plain");
            main.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
        }
        List<String> printed = printedBy(() -> open(R.id.action_apkscan, APKScanAct.class));
        assertEquals("2", printed.get(printed.size() - 1));

        // A provider registered under the media authority answers the screen's queries with
        // cursors this test keeps. One open makes two queries, and the screen must close both
        // cursors.
        Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        open(R.id.action_apkscan, APKScanAct.class);
        assertEquals(2, media.cursors.size());
        for (Cursor cursor : media.cursors)
            assertTrue(cursor.isClosed());
    }

    /** A media store that keeps each cursor it hands out. */
    public static class Media extends ContentProvider {
        /**
         * One entry per query, in order. Package-private, so the test can read it.
         */
        final List<Cursor> cursors = new ArrayList<Cursor>();

        /**
         * Returning true marks the provider as loaded.
         */
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each query returns one row with a _data path. The other methods are inert stubs,
            // because the screen only queries.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{"/sdcard/one.apk"});
            cursors.add(cursor);
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
