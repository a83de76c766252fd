/*
 * Groups static helpers whose only shared state is the default shared preferences: share and email
 * intents, simple dialogs and toasts, version lookup, dip to pixel conversion, shell command
 * output and path string building. Intent starts catch and drop every exception, so when no app
 * can handle an intent the user simply sees nothing. Storage paths begin at the external storage
 * root, and getSDCardDirPath switches to its external_sd subfolder only when that folder exists
 * and the output of the mount command names it. getDefaultBackupPath builds on that result.
 */
package com.lorronor.security;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class Utils {

	/**
	 * Compile-time switch read by log.
	 */
	public static final boolean isDebug = false;

	/**
	 * Preference key used by isVirusScanNotified.
	 */
	public static final String PREF_KEY_VIRUS_SCAN_NOTIFIED = "virus_scan_notified";

	public static final String sPromotionCode = "appoftheday";

	/**
	 * Sends plain text with no attachment.
	 */
	public static void send(Context context, String to, String subject, String content) {
		send(context, to, subject, content, null, "text/plain");
	}


	public static void send(Context context, String to, String subject, String content, String path, String type) {

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		if (to!=null) {
			emailIntent.setData(Uri.parse("mailto:" + to));
		}
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, content);

		if (path != null) {
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+path));
		}

		if (type != null) {
			emailIntent.setType(type);
		}

		// A failure to start the chooser is swallowed, so callers get no signal that nothing
		// opened.
		try {

			context.startActivity(Intent.createChooser(emailIntent, context.getResources().getString(R.string.share)));
		} catch (Exception e) {
		}

	}

	public static void sendFeedback(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setTitle("");
    	builder.show();
	}

	public static void sendFeedback(Context context, String appName) {
		// SENDTO with a mailto URI limits the choice to mail apps; the subject is appName followed
		// by " Feedback".
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(Uri.parse("mailto:support@company.example"));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, appName + " Feedback");
		try{
			context.startActivity(emailIntent);
		}catch (Exception e){
		}
	}

	
	public static void sendFeedbackByEmail(Context context, String appName) {
		sendFeedback(context, appName);
	}

    public static void showDialog(Context context, int titleResId, int messageResId) {
        showDialog(context, context.getString(titleResId), context.getString(messageResId));
    }
    public static void showDialog(Context context, CharSequence title, CharSequence message) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setTitle(title);
    	builder.setMessage(message);
    	// The listener does nothing, so tapping OK only closes the dialog.
    	builder.setPositiveButton(android.R.string.ok,  new AlertDialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
    	builder.show();
    }

	/**
	 * Works like send, but attaches every URI in fileUris as a list under EXTRA_STREAM.
	 */
	public static void sendMulti(Context context, String to, String subject, String content, ArrayList<Uri> fileUris, String type) {

		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		if (to!=null) {
			emailIntent.setData(Uri.parse("mailto:" + to));
		}
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, content);
		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);

		if (type != null) {
			emailIntent.setType(type);
		}

		try {
			context.startActivity(Intent.createChooser(emailIntent, context.getResources().getString(R.string.share)));
		} catch (Exception e) {
		}
	}

    public static void noticeSDCardNotMounted(Context context) {
        Toast.makeText(context, R.string.sdcard_not_mounted, Toast.LENGTH_SHORT).show();
    }

    public static String getCurrentVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();

        // Returned unchanged when the package lookup throws.
        String version = "Beta";

        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            version = info.versionName;
        } catch (Exception e) {
        }

        return version;
    }

    public static void noticeNoItemSelected(Context context) {
        Toast.makeText(context, R.string.pls_select, Toast.LENGTH_SHORT).show();
    }

    /**
     * Rounds to the nearest pixel for positive input: density 1.5 and 10.3 dip gives 15.45 + 0.5 =
     * 15.95, which truncates to 15.
     */
    public static int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * The first call returns false and stores true, and every later call returns true; commit
     * writes synchronously before the method returns.
     */
    public static boolean isVirusScanNotified(Context context) {
        SharedPreferences sp =  PreferenceManager.getDefaultSharedPreferences(context);
        boolean ret = sp.getBoolean(PREF_KEY_VIRUS_SCAN_NOTIFIED, false);
        if (!ret) {
            sp.edit().putBoolean(PREF_KEY_VIRUS_SCAN_NOTIFIED, true).commit();
        }
        return ret;
    }

	/**
	 * Runs the command without a shell and reads its standard output to end of stream, decoding
	 * each chunk with the default charset; standard error is not read. An IOException gives an
	 * empty string, and the process is destroyed in every case.
	 */
	public static String exec(String command){
		Process process = null;
		byte[] buffer = new byte[1024];
		StringBuilder output = new StringBuilder();
		try {
			process = Runtime.getRuntime().exec(command);
			InputStream inputstream = process.getInputStream();
			for (;;) {
				int read = inputstream.read(buffer, 0, buffer.length);
				if (read == -1)
					break;
				output.append(new String(buffer, 0, read));
			}
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			if (process != null)
				process.destroy();
		}
		return output.toString();
	}

	/**
	 * Joins the two parts with exactly one slash between them: ("/a", "b.txt") and ("/a/",
	 * "/b.txt") both give "/a/b.txt".
	 */
	public static String buildFullPath(String directory, String fileName) {
		if (!directory.endsWith("/")) {
			directory = directory + "/";
		}
		if (fileName.startsWith("/")) {
			fileName = fileName.substring(1);
		}
		return directory + fileName;
	}

	/**
	 * Returns the part of fullPath after directory and its slash: ("/a/b/c", "/a") gives "b/c".
	 * Returns null if fullPath does not lie inside directory.
	 */
	public static String getDirectoryRelativePath(String fullPath, String directory) {
		// A fullPath equal to the directory itself, as in ("/a", "/a"), gives null, because "/a"
		// does not start with "/a/".
		String result = null;
		if (!directory.endsWith("/")) {
			directory = directory + "/";
		}
		if (fullPath.startsWith(directory)) {
			result = fullPath.substring(directory.length());
		}
		return result;
	}

    /**
     * Both checks must pass: an external_sd folder that is present but missing from the mount
     * output falls back to the root.
     */
    public static String getSDCardDirPath() {
        if (isSamSungDevice()) {
            if (isSamSungExternalSDMounted()) {
                return getExternalStorageDirPath() + "/external_sd";
            }
        }

        return getExternalStorageDirPath();
    }

    public static String getDefaultBackupPath() {
        // With a root of /sdcard, this gives /sdcard/App_Backup_Restore.
        return Utils.getSDCardDirPath() + "/App_Backup_Restore";
    }

    public static boolean isSDCardMounted(Context context) {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    public static boolean isSamSungDevice() {
        return new File(getExternalStorageDirPath() + "/external_sd").exists();
    }

    public static boolean isSamSungExternalSDMounted() {
        // Any occurrence of external_sd in the mount listing counts as mounted; the empty string
        // returned on failure counts as not mounted.
        return exec("mount").indexOf("external_sd") >= 0;
    }

    public static String getExternalStorageDirPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static void killSelf(Context mContext) {
        // Ends this app's own process at once, without finishing its activities first.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static void log(String text) {
        // Because isDebug is a constant false, the println never runs.
        if (isDebug) {
            System.out.println(text);
        }
    }
}
