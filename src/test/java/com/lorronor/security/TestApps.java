/*
 * Sets up the host side for the screen tests. setUp prepares storage, task execution and the cache
 * singleton; install registers apps backed by real APK files; launch starts the app's launcher
 * activity. The tests call them in that order, so installed apps exist before the first screen
 * loads its lists.
 */
package com.lorronor.security;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

/**
 * Test helper: the host's part (storage mounted, apps installed with real APK files built by
 * aapt) and the start of a screen as the launcher starts it.
 */
final class TestApps {

    private TestApps() {
    }

    /** Mounts external storage, runs AsyncTasks in line and forgets the last test's cache. */
    static void setUp() throws Exception {
        // Screens that check external storage see it as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask background work runs at once on the calling thread. Results posted to the main
        // looper still wait for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Clearing the static instance makes getInstance build a new helper against this test's
        // application instead of reusing one from an earlier test.
        Field field = AppCacheDBHelper.class.getDeclaredField("appCacheDBHelper");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Installs a non-system app whose publicSourceDir is a real APK of that package. */
    static PackageInfo install(String pkg, String label, int version) throws Exception {
        // Each package gets its own folder under the cache dir, so its manifest and APK never
        // clash with another package's.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), pkg);
        dir.mkdirs();
        File manifest = new File(dir, "AndroidManifest.xml");
        // The manifest carries the same package, version, version name "<n>.0", permissions and
        // label as the PackageInfo below, so the APK file and the registered package agree.
        try (FileWriter writer = new FileWriter(manifest)) {
            writer.write("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                    + "\" android:versionCode=\"" + version + "\" android:versionName=\"" + version + ".0\">"
                    + "<uses-permission android:name=\"android.permission.INTERNET\"/>"
                    + "<uses-permission android:name=\"android.permission.CAMERA\"/>"
                    + "<application android:label=\"" + label + "\"/></manifest>");
        }
        File apk = new File(dir, pkg + ".apk");
        // Needs aapt on the PATH and the framework resource APK at that path. -f overwrites an
        // earlier build, and inheritIO shows the tool's errors in the test output.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                .inheritIO().start();
        // A nonzero exit fails the install at once instead of leaving a missing or stale APK.
        assertEquals(0, aapt.waitFor());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = version;
        info.versionName = version + ".0";
        info.requestedPermissions = new String[]{"android.permission.INTERNET", "android.permission.CAMERA"};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel supplies the label without any resource lookup.
        info.applicationInfo.nonLocalizedLabel = label;
        // Both source paths point at the built APK, so code reading either one finds a real file.
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        // No flags are set on the ApplicationInfo, so the package counts as non-system.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info;
    }

    /** Starts the activity that the package manager's launch intent names, and lets it load. */
    static ActivityController<Activity> launch() throws Exception {
        // Asking for the app's own launch intent starts whichever activity the manifest marks as
        // launcher, without the test naming it.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<Activity> controller = Robolectric.buildActivity((Class<Activity>) main, intent).setup();
        // Runs the work the launched screen posted while loading, so callers get it fully loaded.
        idle();
        return controller;
    }

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs every task ready on the main looper, including tasks posted while it runs.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
