/*
 * Runs as a sticky service with a foreground notification and a repeating timer. Each
 * onStartCommand posts the status notification and restarts the timer. After a one-minute delay,
 * the timer fires every five minutes and steps a persisted counter; past 72 it posts the high RAM
 * alert and resets the counter. Two receivers are registered in onCreate and unregistered in
 * onDestroy. ON_GOING_NOTIFICATION reposts the status notification, and ON_GOING_RAM swaps the
 * alert back for it.
 */
package com.lorronor.security;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PasswordService extends Service {

	public static boolean fulladsenable = false;
	public static boolean screen_is_on = true;
	public static String running_package;
	/**
	 * Application context captured in onCreate; the timer task and the notification checks read
	 * it.
	 */
	static Context ctx;
	public static String running_package_class;
	Timer timer;
	public String current_package = "abpk";
	SharedPreferences app_list;
	public static PasswordService instance;
	public static ArrayList<String> pacArrayList = new ArrayList<String>();
	public static boolean password_enable = true;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Returns instance, creating it with new the first time. No other code shown assigns it.
	 */
	public static PasswordService getInstance() {
		if (instance == null) {
			instance = new PasswordService();
		}
		return instance;
	}

	@Override
	public void onCreate() {
		ctx = getApplicationContext();
		registerRamAlertReceiver();
		registerOnGoingNotificationBroadcastReceiver();
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		createStatusNotification(ctx);
		start_Service();
		// START_STICKY lets the system recreate the service after killing it.
		return START_STICKY;
	}

	public void start_Service() {

		// Cancelling the earlier timer keeps repeated onStartCommand calls from stacking several
		// timers.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override

			public void run() {
				int count = app.ads.Utils.get_servicecount(ctx);
				System.out.println("Count ==== " + count);
				// After a reset to 1, tick k reads k and stores k+1, so tick 72 stores 73 and tick
				// 73 fires the alert. That is one alert every 73 ticks, about 365 minutes.
				if (count > 72) {
					System.out.println("Count ====222");
					createRamAlertNotification(ctx, true);
					System.out.println("Called nowww ");
					app.ads.Utils.set_servicecount(ctx, 1);
				} else {
					app.ads.Utils.set_servicecount(ctx, count + 1);
				}

			}
		},
		// the delay time in milliseconds until task runs for the first time.
				60000,
				// the interval time in milliseconds between task executions.
				300000);

	}

	@Override
	public void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; both are registered in onCreate.
		getBaseContext().unregisterReceiver(ramAlertReceiver);
		getBaseContext().unregisterReceiver(onGoingNotification);
		super.onDestroy();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void createRamAlertNotification(Context ct, boolean status) {
		// false drops the high RAM alert and puts the status notification back. RamBoostActivity
		// triggers this through the ON_GOING_RAM broadcast.
		if (!(status)) {
			System.out.println("Stopping.....");
			// Removes the current foreground notification before the status one is posted under id
			// 1.
			stopForeground(true);
			createStatusNotification(ct);
		} else {
			app.ads.Utils util = new app.ads.Utils();
			boolean show = util.get_ck_ram2(ctx);
			if (show) {
				System.out.println("Stopping  Creating...");
				// The truncated timestamp gives each call its own request code.
				PendingIntent i = PendingIntent.getActivity(ct,
						(int) System.currentTimeMillis(), new Intent(ct,
								RamBoostActivity.class), 0);

				Notification note = new Notification.Builder(PasswordService.this)
						.setContentTitle("High RAM Use Alert")
						.setContentText("Device getting slow,Tap to Boost")
						.setSmallIcon(R.drawable.green_star).setContentIntent(i)
						.build();
				// Assigning the flag replaces any others, leaving FLAG_AUTO_CANCEL, so the alert
				// clears when tapped.
				note.flags = Notification.FLAG_AUTO_CANCEL;
				// Id 11 keeps the alert apart from the status notification's id 1.
				startForeground(11, note);
			}

		}

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void createStatusNotification(Context ct) {

		app.ads.Utils util = new app.ads.Utils();
		boolean show = util.get_ck_ram1(ctx);
		// When get_ck_ram1 is false, the service leaves the foreground instead of posting.
		if (show) {
			PendingIntent i = PendingIntent.getActivity(ct,
					(int) System.currentTimeMillis(), new Intent(ct,
							MainActivity.class), 0);

			Notification note;

			note = new Notification.Builder(PasswordService.this)
					.setContentTitle(getResources().getString(R.string.app_name))
					.setContentText("Your Phone is Protected! ")
					.setSmallIcon(R.drawable.green_star).setContentIntent(i)
					.build();

			startForeground(1, note);

		} else {
			stopForeground(true);
		}

	}

	private void registerOnGoingNotificationBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter("ON_GOING_NOTIFICATION");
		getBaseContext().registerReceiver(onGoingNotification, intentFilter);
	}

	BroadcastReceiver onGoingNotification = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("ON_GOING_NOTIFICATION")) {
				createStatusNotification(context);
			}
		}
	};

	private void registerRamAlertReceiver() {
		IntentFilter intentFilter = new IntentFilter("ON_GOING_RAM");
		getBaseContext().registerReceiver(ramAlertReceiver, intentFilter);
	}

	BroadcastReceiver ramAlertReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("ON_GOING_RAM")) {
				// This guard matches createRamAlertNotification's JELLY_BEAN target, which
				// Notification.Builder.build needs.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					createRamAlertNotification(context, false);
				}
			}
		}
	};

}
