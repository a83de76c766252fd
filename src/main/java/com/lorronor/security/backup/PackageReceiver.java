/*
 * Keeps an app cache database in step with package broadcasts: an added or installed package is
 * looked up with its permissions and stored, and a removed package is marked as not installed.
 * Failures are only printed.
 */
package com.lorronor.security.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.lorronor.security.AppCacheDBHelper;
import com.lorronor.security.AppInfo;

public class PackageReceiver extends BroadcastReceiver {
	

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// The intent data is a package: URI, so its scheme-specific part is the package name.
		String pkg_name = intent.getData().getSchemeSpecificPart();
		
		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) || 
				Intent.ACTION_PACKAGE_INSTALL.equals(intent.getAction())) {
			
			try {
				AppCacheDBHelper.getInstance(context.getApplicationContext()).addPackageInfo(context
						.getApplicationContext().getPackageManager()
						.getPackageInfo(pkg_name, PackageManager.GET_PERMISSIONS));
			} catch (Exception e) {
				System.out.println("<<<checking PackageReceiver.onReceive() "+e);
			}
		
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
			System.out.println("<<<checking PackageReceiver.onReceive() removed ");
			try {
				// Only the package name is known once a package is removed, so a bare AppInfo
				// carries it to the status update.
				AppInfo appInfo = new AppInfo(pkg_name);
				appInfo.setApkInstalled(false);
				boolean result = AppCacheDBHelper.getInstance(context).updateAppInstallStatus(
						appInfo, false);
				System.out.println("<<<checking PackageReceiver.onReceive() "+result);
			} catch (Exception e) {
				
				System.out.println("<<<checking PackageReceiver.onReceive() "+e);
			}
		}
		
	}
}
