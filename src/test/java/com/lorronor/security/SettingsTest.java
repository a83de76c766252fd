/*
 * Robolectric tests for the settings screen, its folder chooser, PasswordService's notifications
 * and timer, and the receivers for package install and removal. Stored check-box values are read
 * and written through a shared utils instance bound to the application context, so a test can set
 * a value before a screen opens and check it afterwards. Each test starts from a fresh launcher
 * screen. The service test builds the service from the start intent that launch sent, and the
 * package test delivers broadcasts by hand to the receivers that the manifest resolves.
 */
package com.lorronor.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lorronor.security.storage.ChangeStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Reads and writes the stored check-box values that the screens use.
     */
    private final app.ads.Utils utils = new app.ads.Utils();
    private android.app.Application context;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        TestApps.setUp();
        context = TestApps.app();
        main = TestApps.launch().get();
    }

    /**
     * Opens settings from the launcher's menu and builds it from the intent that was really
     * started, after checking that the intent names Settings.
     */
    private ActivityController<Settings> openSettings() {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Settings.class, intent).setup();
    }

    @Test
    public void settingsShowStoredValuesAndSaveThemOnPause() {
        // backup2 is stored as false before opening, so the screen must show it unchecked, while
        // backup1 shows its default of checked.
        utils.set_ck_backup2(context, false);
        ActivityController<Settings> controller = openSettings();
        Settings settings = controller.get();
        assertTrue(((CheckBox) settings.findViewById(R.id.ck_backup1)).isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.ck_backup2)).isChecked());

        ((CheckBox) settings.findViewById(R.id.ck_backup1)).setChecked(false);
        ((CheckBox) settings.findViewById(R.id.ck_ram3)).setChecked(false);
        // Unticking a box stores nothing yet; the assertion after the pause shows that pausing the
        // screen writes every box back.
        assertTrue(utils.get_ck_ram3(context));
        controller.pause();
        assertFalse(utils.get_ck_backup1(context));
        assertFalse(utils.get_ck_ram3(context));
        // A second settings screen reads the value stored by the pause.
        assertFalse(((CheckBox) openSettings().get().findViewById(R.id.ck_backup1)).isChecked());

        // Cleared so that get(0) is the broadcast sent by the ram1 click below.
        shadowOf(context).clearBroadcastIntents();
        ((CheckBox) settings.findViewById(R.id.ck_ram1)).performClick();
        // Unlike the other boxes, ram1 saves as soon as it is clicked, and it broadcasts
        // ON_GOING_NOTIFICATION so the running service can update.
        assertFalse(utils.get_ck_ram1(context));
        assertEquals("ON_GOING_NOTIFICATION", shadowOf(context).getBroadcastIntents().get(0).getAction());

        // Each link button starts a VIEW intent: rate uses the app's store page, and more apps
        // uses Settings.moreAppsUrl.
        settings.findViewById(R.id.rateapp).performClick();
        Intent rate = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.lorronor.security"), rate.getData());
        settings.findViewById(R.id.moreapps).performClick();
        assertEquals(Uri.parse(Settings.moreAppsUrl), shadowOf(settings).getNextStartedActivity().getData());
    }

    @Test
    public void choosingAnotherFolderMovesTheBackups() throws Exception {
        Settings settings = openSettings().get();
        TextView path = settings.findViewById(R.id.txt_storage_path);
        // Settings shows the stored backup folder. A backup file placed there lets the test see
        // whether the folder change moves it.
        File old = new File(AppPreference.getInstance(context).getStorageLocation());
        assertEquals(old.getPath(), path.getText().toString());
        old.mkdirs();
        assertTrue(new File(old, "Alpha.apk").createNewFile());
        File root = Environment.getExternalStorageDirectory();
        assertTrue(new File(root, "Backups/Mine").mkdirs());

        // The storage row starts the chooser at the external storage root, passed in the
        // "directory" extra.
        settings.findViewById(R.id.rl_storage).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals(root.getAbsolutePath(), pick.getStringExtra("directory"));
        ChangeStorage chooser = Robolectric.buildActivity(ChangeStorage.class, pick).setup().get();
        // Going into Backups, up with "..", and back in covers the chooser's parent step before
        // Mine is chosen.
        tap(chooser, "Backups");
        tap(chooser, "..");
        tap(chooser, "Backups");
        tap(chooser, "Mine");
        // Choosing finishes with RESULT_OK and puts the chosen folder in the "path" extra.
        chooser.findViewById(R.id.btn_choose).performClick();
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        File mine = new File(root, "Backups/Mine");
        assertEquals(mine.getAbsolutePath(), result.getStringExtra("path"));

        // Giving that result to Settings moves the backup into the new folder, stores the new
        // location and updates the label. idle lets the posted part of the move run.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, result);
        TestApps.idle();
        assertTrue(new File(mine, "Alpha.apk").exists());
        assertFalse(new File(old, "Alpha.apk").exists());
        assertEquals(mine.getAbsolutePath(), AppPreference.getInstance(context).getStorageLocation());
        assertEquals(mine.getAbsolutePath(), path.getText().toString());

        // Receiving the same folder a second time must keep the files already in it.
        assertTrue(new File(mine, "Beta.apk").createNewFile());
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, result);
        TestApps.idle();
        assertTrue(new File(mine, "Beta.apk").exists());
    }

    @Test
    public void backingOutOfTheFolderChoiceKeepsTheFolder() {
        Settings settings = openSettings().get();
        String before = AppPreference.getInstance(context).getStorageLocation();
        settings.findViewById(R.id.rl_storage).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivity();
        ChangeStorage chooser = Robolectric.buildActivity(ChangeStorage.class, pick).setup().get();
        chooser.onBackPressed();
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
        assertNull(shadowOf(chooser).getResultIntent());
        shadowOf(settings).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(before, AppPreference.getInstance(context).getStorageLocation());
    }

    /**
     * Clicks the row whose item equals name, with a null view. If no row matches, it throws, so a
     * wrong path fails with the missing name.
     */
    private void tap(ChangeStorage chooser, String name) {
        ListView list = chooser.findViewById(R.id.folder_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    @Test
    public void statusNotificationFollowsTheSettingsAndTheTimerRaisesTheRamAlert() throws Exception {
        // Launching the main screen started PasswordService. startCommand(0, 1) delivers that
        // intent with flags 0 and start id 1.
        Intent start = shadowOf(main).getNextStartedService();
        assertEquals(PasswordService.class.getName(), start.getComponent().getClassName());
        ServiceController<PasswordService> controller = Robolectric.buildService(PasswordService.class, start).create().startCommand(0, 1);
        PasswordService service = controller.get();
        Notification status = shadowOf(service).getLastForegroundNotification();
        assertEquals("Your Phone is Protected! ", shadowOf(status).getContentText());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With ram1 off, the ON_GOING_NOTIFICATION broadcast makes the service leave the
        // foreground, and no notification is left showing.
        utils.set_ck_ram1(context, false);
        context.sendBroadcast(new Intent("ON_GOING_NOTIFICATION"));
        TestApps.idle();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(0, shadowOf(nm).size());

        // A counter stored at 72 goes to 73 on one tick. The next tick resets it to 1 and posts
        // notification 11, the RAM alert, whose tap opens the boost screen.
        TimerTask tick = timerTask(service);
        app.ads.Utils.set_servicecount(context, 72);
        tick.run();
        assertEquals(73, app.ads.Utils.get_servicecount(context));
        tick.run();
        assertEquals(1, app.ads.Utils.get_servicecount(context));
        Notification alert = shadowOf(nm).getNotification(11);
        assertEquals("High RAM Use Alert", shadowOf(alert).getContentTitle());
        assertEquals(RamBoostActivity.class.getName(),
                shadowOf(alert.contentIntent).getSavedIntent().getComponent().getClassName());

        // With ram1 on again, opening the boost screen clears alert 11, and the status text comes
        // back as notification 1.
        utils.set_ck_ram1(context, true);
        Robolectric.buildActivity(RamBoostActivity.class).setup();
        TestApps.idle();
        assertNull(shadowOf(nm).getNotification(11));
        assertEquals("Your Phone is Protected! ", shadowOf(shadowOf(nm).getNotification(1)).getContentText());

        // Destroying the service unregisters both receivers and cancels its Timer. java.util.Timer
        // rejects scheduling on a cancelled timer with IllegalStateException.
        controller.destroy();
        assertFalse(shadowOf(context).hasReceiverForIntent(new Intent("ON_GOING_RAM")));
        assertFalse(shadowOf(context).hasReceiverForIntent(new Intent("ON_GOING_NOTIFICATION")));
        assertThrows(IllegalStateException.class, () -> service.timer.schedule(tick, 600000));
    }

    /** The service's own five-minute tick, run at once. */
    private TimerTask timerTask(PasswordService service) throws Exception {
        // Tries the service's nested classes named $1, $2 and so on until one is a TimerTask. If
        // none is, Class.forName throws ClassNotFoundException and the test fails.
        for (int i = 1; ; i++) {
            Class<?> type = Class.forName(PasswordService.class.getName() + "$" + i);
            if (TimerTask.class.isAssignableFrom(type)) {
                // The anonymous task's constructor takes the enclosing service. This works only
                // while that is its sole parameter.
                Constructor<?> constructor = type.getDeclaredConstructors()[0];
                constructor.setAccessible(true);
                return (TimerTask) constructor.newInstance(service);
            }
        }
    }

    @Test
    public void packageEventsReachTheCacheAndThePrompt() throws Exception {
        // A PACKAGE_ADDED event for a newly installed app adds it to the cache and starts the
        // new-app prompt.
        TestApps.install("com.example.delta", "Delta", 4);
        deliver(Intent.ACTION_PACKAGE_ADDED);
        AppCacheDBHelper cache = AppCacheDBHelper.getInstance(context);
        assertEquals("com.example.delta", cache.fetchAppListByPackageName("com.example.delta", true).get(0).getPackageName());
        Intent prompt = shadowOf(context).getNextStartedActivity();
        assertEquals(NewAppInstalledPrompt.class.getName(), prompt.getComponent().getClassName());

        NewAppInstalledPrompt later = Robolectric.buildActivity(NewAppInstalledPrompt.class, prompt).setup().get();
        // Close only finishes the prompt, while backup now starts the main screen.
        later.findViewById(R.id.btn_close).performClick();
        assertTrue(later.isFinishing());
        assertNull(shadowOf(later).getNextStartedActivity());
        NewAppInstalledPrompt now = Robolectric.buildActivity(NewAppInstalledPrompt.class, prompt).setup().get();
        now.findViewById(R.id.btn_backup_now).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(now).getNextStartedActivity().getComponent().getClassName());

        // After removal, the lookup with true finds nothing, while the lookup with false still
        // returns one row.
        deliver(Intent.ACTION_PACKAGE_REMOVED);
        assertTrue(cache.fetchAppListByPackageName("com.example.delta", true).isEmpty());
        assertEquals(1, cache.fetchAppListByPackageName("com.example.delta", false).size());

        // With backup3 stored as false, an add event starts no prompt.
        utils.set_ck_backup3(context, false);
        deliver(Intent.ACTION_PACKAGE_ADDED);
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    /** Hands a package event to each receiver that the manifest registers for it, as the system does. */
    private void deliver(String action) throws Exception {
        // Every event names the package that the test installs, in a package: URI as the system
        // sends it.
        Intent intent = new Intent(action, Uri.parse("package:com.example.delta"));
        // Receivers are resolved from the manifest. The assertion catches an action that nothing
        // is registered for, which would otherwise pass silently.
        java.util.List<android.content.pm.ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertFalse(receivers.isEmpty());
        // Each receiver is created through its no-argument constructor and called directly, so its
        // work has run when deliver returns.
        for (android.content.pm.ResolveInfo info : receivers) {
            ((android.content.BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(context, intent);
        }
    }
}
