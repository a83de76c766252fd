/*
 * Hosts the two-tab app list. On creation it starts PasswordService and runs LoadApps for both
 * tabs; LoadApps fills the cache from the package manager once, then reads the installed and
 * archived rows off the main thread. The first LoadApps result builds both fragments and the pager
 * adapter, and later results only hand fresh lists to the fragments. The fragments call back
 * through reloadFrag, oncheckchange and onBackupComplete; onBackupComplete scans the storage
 * folder for new copies and then reloads.
 */
package com.lorronor.security;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.lorronor.security.backup.ArchivedFrag;
import com.lorronor.security.backup.InstalledFrag;
import com.lorronor.security.backup.ReloadInterface;
import com.lorronor.security.backup.onCheckChange;
import com.lorronor.security.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Launcher: the installed tab (page 0) and the archived tab (page 1). The lists come from
 * AppCacheDBHelper, which is filled from the package manager on the first start.
 */
public class MainActivity extends AppCompatActivity implements
        InstalledFrag.BackupComplete, ReloadInterface, onCheckChange {

    private static final String APK_TYPE = "application/vnd.android.package-archive";
    private ViewPager pager;
    private InstalledFrag installedFrag;
    private ArchivedFrag archivedFrag;
    private AppCacheDBHelper appCacheDBHelper;
    private AppPreference appPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pager = findViewById(R.id.pager);
        appCacheDBHelper = AppCacheDBHelper.getInstance(getApplicationContext());
        appPreference = AppPreference.getInstance(this);
        startService(new Intent(this, PasswordService.class));
        new LoadApps(-1).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, Settings.class));
                return true;
            case R.id.action_ramboost:
                startActivity(new Intent(this, RamBoostActivity.class));
                return true;
            case R.id.action_virusscan:
                startActivity(new Intent(this, VirusScanAct.class));
                return true;
            case R.id.action_apkscan:
                startActivity(new Intent(this, APKScanAct.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the ticked copies through the share chooser, one file URI each.
     */
    public void shareList(List<AppInfo> list) {
        // An empty selection only shows a prompt, and nothing is sent.
        if (list.size() > 0) {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            for (AppInfo appInfo : list) {
                uris.add(Uri.fromFile(new File(appInfo.getPath())));
            }
            Utils.sendMulti(this, null, getString(R.string.share), "", uris, APK_TYPE);
        } else {
            Utility.displayMessage(this, getString(R.string.pls_select));
        }
    }

    public void swipePage() {
        pager.setCurrentItem(1);
    }

    /**
     * Every .apk in the storage folder that is not yet an archived row becomes one, then both tabs
     * reload.
     */
    @Override
    public void onBackupComplete() {
        // listFiles gives null when the folder is missing or unreadable. The loop's null check
        // then skips the scan, and only the reload runs.
        File[] files = new File(appPreference.getStorageLocation()).listFiles();
        PackageManager pm = getPackageManager();
        for (int i = 0; files != null && i < files.length; i++) {
            if (!files[i].getName().endsWith(".apk"))
                continue;
            // A file the package manager cannot parse gives null and is skipped.
            PackageInfo packageInfo = pm.getPackageArchiveInfo(files[i].getPath(), PackageManager.GET_PERMISSIONS);
            if (packageInfo == null)
                continue;
            // Both source paths are pointed at the copy before createAppInfo reads the
            // ApplicationInfo, so the row built from it refers to this file. The backup test
            // expects the archived row's path to be the copy in the storage folder.
            packageInfo.applicationInfo.sourceDir = files[i].getPath();
            packageInfo.applicationInfo.publicSourceDir = files[i].getPath();
            AppInfo appInfo = appCacheDBHelper.createAppInfo(packageInfo, pm);
            // A file whose package and version are already cached as an archived row is not
            // inserted again, so repeated backups add no duplicate rows.
            if (!appCacheDBHelper.isAppArchived(appInfo)) {
                // false puts the row on the archived side, the state that fetchAppList(false)
                // returns.
                appInfo.setApkInstalled(false);
                appCacheDBHelper.insertApp(appInfo);
            }
        }
        new LoadApps(-1).execute();
    }

    @Override
    public void reloadFrag(int fragment) {
        new LoadApps(fragment).execute();
    }

    @Override
    public void oncheckchange(int fragment, int counter) {
        // Select-all shows as selected only while every app row, ad slots aside, is ticked.
        if (fragment == 0) {
            // Example: four apps and one null slot make getCount 5 and rows 4. A counter of 4 then
            // selects the button and 3 clears it. Other fragment numbers change nothing here.
            int rows = 0;
            for (int i = 0; i < installedFrag.apkAdapter.getCount(); i++)
                if (installedFrag.apkAdapter.getItem(i) != null)
                    rows++;
            installedFrag.btn_selectall.setSelected(counter == rows);
        }
    }

    /**
     * Reads the rows of one state and fills the flag for the other side. Installed rows learn
     * whether a copy of that exact version is archived. Archived rows learn whether their package
     * is installed on the device now. Runs on LoadApps' background thread.
     */
    private List<AppInfo> loadList(boolean installed) {
        List<AppInfo> list = appCacheDBHelper.fetchAppList(installed);
        for (AppInfo appInfo : list) {
            if (installed)
                appInfo.setAppArchived(appCacheDBHelper.isAppArchived(appInfo));
            else
                appInfo.setApkInstalled(Utility.isPackageInstalled(this, appInfo.getPackageName()));
        }
        return list;
    }

    /**
     * Reads tab 0, tab 1 or, with -1, both tabs from the cache off the main thread. The first run
     * fills the cache with every installed package that is not a system package.
     */
    private class LoadApps extends AsyncTask<Void, Void, Void> {
        /**
         * -1 loads both tabs, 0 only the installed tab and 1 only the archived tab. Any list that
         * is not loaded stays null.
         */
        private final int fragment;
        private List<AppInfo> installed, archived;

        LoadApps(int fragment) {
            this.fragment = fragment;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The flag makes the package-manager scan a one-time step. Later runs read only the
            // cache, so an app installed afterwards appears once something inserts it into the
            // cache.
            if (!appPreference.isAppsInfoFetched()) {
                for (PackageInfo packageInfo : getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
                    if (!Utility.isSystemPackage(packageInfo))
                        appCacheDBHelper.addPackageInfo(packageInfo);
                }
                appPreference.setAppsInfoFetched(true);
            }
            if (fragment != 1)
                installed = loadList(true);
            if (fragment != 0)
                archived = loadList(false);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The first result creates both fragments with their lists, builds the adapter and
            // returns. Because the lists are passed through the constructors, reloadFrag serves
            // only later loads. onCreate's -1 makes this first load carry both lists.
            if (installedFrag == null) {
                installedFrag = new InstalledFrag(installed);
                archivedFrag = new ArchivedFrag(archived);
                pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
                    @Override
                    public Fragment getItem(int position) {
                        return position == 0 ? installedFrag : archivedFrag;
                    }

                    @Override
                    public int getCount() {
                        return 2;
                    }

                    @Override
                    public CharSequence getPageTitle(int position) {
                        return getString(position == 0 ? R.string.installed : R.string.archived);
                    }
                });
                return;
            }
            // Only the lists this task loaded are pushed, and the other tab is left as it is.
            if (installed != null)
                installedFrag.reloadFrag(installed);
            if (archived != null)
                archivedFrag.reloadFrag(archived);
        }
    }
}
