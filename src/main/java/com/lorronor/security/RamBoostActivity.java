/*
 * Shows the cached app list so the user can pick apps and stop them through
 * ActivityManager.restartPackage. onCreate starts a background load, shows a RAM figure, and
 * broadcasts ON_GOING_RAM, which PasswordService handles by swapping its RAM alert for the status
 * notification. Once the adapter exists, row taps, checkbox taps and select-all change its flags
 * and counter. The adapter then calls oncheckchange to keep the select-all button in step. The
 * boost button stops each checked package, removes it, reports the count and clears all flags.
 */
package com.lorronor.security;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorronor.security.backup.onCheckChange;
import com.lorronor.security.util.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class RamBoostActivity extends AppCompatActivity implements
        View.OnClickListener, onCheckChange {
    private ListView ramboost_list;
    private Button btn_boost;
    private List<AppInfo> installed_apps = new ArrayList<AppInfo>();
    /**
     * Positions found checked by the last getList call; cleared and refilled there.
     */
    private List<Integer> selected_postns = new ArrayList<Integer>();
    private TextView txt_ramstatus;
    Animation upanim;

    private ImageButton btn_selectall;
    ActivityManager am;
    private BoostAdapter boostAdapter;
    private ProgressBar progress_bar;
    private List<AppInfo> selected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ramboost);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        initViews();
        am = (ActivityManager) RamBoostActivity.this
                .getSystemService(Context.ACTIVITY_SERVICE);
        new LoadInstalled().execute();
        setRamUse(true);
        Intent in = new Intent("ON_GOING_RAM");
        sendBroadcast(in);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case android.R.id.home:
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateAllCheckbox(boolean isChecked) {
        boostAdapter.fillCheckbox(isChecked);
    }

    private void initViews() {
        txt_ramstatus = findViewById(R.id.txt_ramstatus);
        ramboost_list = findViewById(R.id.ramboost_list);
        btn_boost = findViewById(R.id.btn_boost);
        progress_bar = findViewById(R.id.progress_bar);
        btn_selectall = findViewById(R.id.btn_selectall);
        btn_selectall.setOnClickListener(this);
        btn_boost.setOnClickListener(this);
        ramboost_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                                    long id) {

                // Unlike the checkbox's own listener, this path flips the adapter flag first and
                // then mirrors it onto the view. It updates the counter by hand, since setChecked
                // does not.
                BoostAdapter.BoostHolder holder = (BoostAdapter.BoostHolder) view
                        .getTag();
                boolean isChecked = !boostAdapter.isChecked(pos);
                boostAdapter.setChecked(pos, isChecked);
                holder.app_select.setChecked(boostAdapter.isChecked(pos));
                if (isChecked)
                    boostAdapter.selected_counter += 1;
                else
                    boostAdapter.selected_counter -= 1;
                boostAdapter.checkChange();

            }
        });

    }

    private void sort(List<AppInfo> list) {
        if (list.size() > 0)
            Collections.sort(list, new Comparator<AppInfo>() {
                @Override
                public int compare(AppInfo object1, AppInfo object2) {
                    // String.compareTo is case-sensitive, so "Zoom" sorts before "apple"; a null
                    // app name throws.
                    return object1.getAppName().compareTo(object2.getAppName());
                }

            });
    }

    /**
     * Walks installed_apps by index and keeps those whose adapter flag is set. The indexes line up
     * because the adapter was built on this same list object.
     */
    public List<AppInfo> getList() {
        selected_postns.clear();
        List<AppInfo> selectedApps = new ArrayList<AppInfo>();
        for (int i = 0; i < installed_apps.size(); i++) {
            if (boostAdapter.isChecked(i)) {
                selectedApps.add(installed_apps.get(i));
                selected_postns.add(i);
            }
        }
        return selectedApps;
    }

    @Override
    public void onClick(View view) {
        if (boostAdapter == null) {
            return;
        }
        if (view == btn_boost) {
            selected = getList();
            if (selected.size() > 0) {
                for (int i = 0; i < selected.size(); i++) {
                    // kill is only ever called here, and always with killall false.
                    kill(this, selected.get(i).getPackageName(), false);
                }
                // The adapter's remove works on the same list object as installed_apps, so each
                // removal shrinks both.
                for (AppInfo appInfo : selected) {
                    boostAdapter.remove(appInfo);
                }
                String count = String.valueOf(selected.size());
                // Picking 3 of 5 apps reports "3"; emptying the list reports "All".
                if (boostAdapter.getCount() == 0) {
                    count = "All";
                    btn_selectall.setSelected(false);
                }
                Utility.displayMessage(this,
                        String.format(getString(R.string.app_boosted), count));
                // Clears every flag and zeroes the counter, which calls oncheckchange.
                updateAllCheckbox(false);
                // Needed after updateAllCheckbox, because oncheckchange marks select-all as
                // selected when an empty list meets a zero counter (0 == 0).
                btn_selectall.setSelected(false);
                setRamUse(false);
            } else {
                Utility.displayMessage(
                        this,
                        String.format(getString(R.string.noappselected),
                                ""));
            }
        } else if (view == btn_selectall) {
            // Toggles the button, then applies its new state to every row.
            btn_selectall.setSelected(!btn_selectall.isSelected());
            updateAllCheckbox(btn_selectall.isSelected());
        }
    }

    public void setRamUse(boolean extend) {
        upanim = AnimationUtils.loadAnimation(RamBoostActivity.this,
                R.anim.push_left_out);
        int per = app.ads.Utils.getRamPercent(getApplicationContext());
        System.out.println("Getting org " + per);
        if (extend) {
            // With extend, 30 is added to the percentage from getRamPercent, so 40 shows as 70%;
            // onCreate passes true and a boost passes false.
            per = per + 30;
        }
        txt_ramstatus.setText("  "
                + getResources().getString(R.string.pindi_Available_RAM) + " "
                + per + "%");
        txt_ramstatus.setAnimation(upanim);
    }

    @Override
    public void oncheckchange(int fragment, int counter) {

        // Select-all shows as selected only when the counter equals the item count; with 4 of 5
        // checked it is off.
        if (counter == boostAdapter.getCount())
            btn_selectall.setSelected(true);
        else
            btn_selectall.setSelected(false);
    }

    private void kill(Context context, String pkg, boolean killall) {
        // The killall branch walks the running processes and skips "system", "com.android.phone"
        // and any name containing "app.pnd".
        if (killall) {
            List<ActivityManager.RunningAppProcessInfo> processes = am
                    .getRunningAppProcesses();
            for (Iterator<ActivityManager.RunningAppProcessInfo> ti = processes
                    .iterator(); ti.hasNext(); ) {
                ActivityManager.RunningAppProcessInfo process = ti.next();

                if ((!process.processName.equals("system"))
                        && (!process.processName.equals("com.android.phone"))) {
                    if (!process.processName.contains("app.pnd"))
                        am.restartPackage(process.processName);
                }

            }

        } else {
            System.out.println("process name is " + pkg);
            am.restartPackage(pkg);
        }
    }

    /**
     * Loads the cached app list off the main thread and sorts it by name. boostAdapter stays null
     * until onPostExecute, and the click handlers ignore taps until then.
     */
    private class LoadInstalled extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress_bar.setIndeterminate(true);
            progress_bar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            installed_apps = AppCacheDBHelper.getInstance(RamBoostActivity.this)
                    .fetchAppList(true);
            sort(installed_apps);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            boostAdapter = new BoostAdapter(RamBoostActivity.this,
                    installed_apps);
            ramboost_list.setAdapter(boostAdapter);
            progress_bar.setIndeterminate(false);
            progress_bar.setVisibility(View.GONE);
        }
    }


}
