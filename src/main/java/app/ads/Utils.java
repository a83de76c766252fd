/*
 * Reads and writes a few flags and one counter in the private "ads_settings" preferences, and
 * works out the share of RAM in use. The boolean getters and setters are instance methods. They
 * build each key by adding a digit to a prefix, so "ck_ram" + 2 gives "ck_ram2", and they read a
 * missing key as true. The counter and the RAM figure are static. Every write goes through commit,
 * which stores the value before it returns.
 */
package app.ads;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings, kept in the "ads_settings" preferences. Every option is on until the
 * user turns it off.
 */
public class Utils {

	private static final String PREF_NAME = "ads_settings";
	private static final String CK_BACKUP = "ck_backup";
	private static final String CK_RAM = "ck_ram";
	private static final String SERVICE_COUNT = "service_count";
	private static final String RATED = "rated";

	private static SharedPreferences getPref(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	private boolean get(Context context, String key) {
		return getPref(context).getBoolean(key, true);
	}

	private void set(Context context, String key, boolean value) {
		// commit stores the value synchronously, so a get right after a set reads the new value.
		// The boolean that commit returns is dropped here.
		getPref(context).edit().putBoolean(key, value).commit();
	}

	public boolean get_ck_backup1(Context context) {
		return get(context, CK_BACKUP + 1);
	}

	public void set_ck_backup1(Context context, boolean value) {
		set(context, CK_BACKUP + 1, value);
	}

	public boolean get_ck_backup2(Context context) {
		return get(context, CK_BACKUP + 2);
	}

	public void set_ck_backup2(Context context, boolean value) {
		set(context, CK_BACKUP + 2, value);
	}

	public boolean get_ck_backup3(Context context) {
		return get(context, CK_BACKUP + 3);
	}

	public void set_ck_backup3(Context context, boolean value) {
		set(context, CK_BACKUP + 3, value);
	}

	public boolean get_ck_ram1(Context context) {
		return get(context, CK_RAM + 1);
	}

	public void set_ck_ram1(Context context, boolean value) {
		set(context, CK_RAM + 1, value);
	}

	public boolean get_ck_ram2(Context context) {
		return get(context, CK_RAM + 2);
	}

	public void set_ck_ram2(Context context, boolean value) {
		set(context, CK_RAM + 2, value);
	}

	public boolean get_ck_ram3(Context context) {
		return get(context, CK_RAM + 3);
	}

	public void set_ck_ram3(Context context, boolean value) {
		set(context, CK_RAM + 3, value);
	}

	/**
	 * Ticks counted by PasswordService's timer since its last alert, 0 at first.
	 */
	public static int get_servicecount(Context context) {
		return getPref(context).getInt(SERVICE_COUNT, 0);
	}

	public static void set_servicecount(Context context, int count) {
		getPref(context).edit().putInt(SERVICE_COUNT, count).commit();
	}

	/**
	 * Percent of RAM in use; 0 when the total is not known.
	 */
	public static int getRamPercent(Context context) {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
		// The 100f factor turns the whole expression into float arithmetic, so the fraction is
		// kept. With 4000 total and 1000 available, 100f * 3000 / 4000 gives 75.0, which is cast
		// to 75. The cast drops any decimals, so 74.9 becomes 74.
		return (int) (100f * (memoryInfo.totalMem - memoryInfo.availMem) / memoryInfo.totalMem);
	}

	/**
	 * Records that the user went to rate the app.
	 */
	public void rateUs(Context context) {
		getPref(context).edit().putBoolean(RATED, true).commit();
	}
}
