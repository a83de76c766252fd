/*
 * Steps through every installed package on a timer, showing each one's label and icon in turn
 * while an arc and an "n/total" counter advance, as a simulated scan. The package list is read
 * once in onCreate. Either button resets the arc, calls getRotation to size each step from that
 * list, and starts a Timer. The Timer's ticks are posted to the handler so all view updates run on
 * the main thread. Each tick calls showPackage, which calls setCurrentProgress, until the index
 * passes the end; stoptimertask then cancels the timer and restores the idle screen.
 */
package com.lorronor.security;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorronor.scanner.CircleDisplay;
import com.lorronor.security.util.Utility;
import com.triggertrap.seekarc.SeekArc;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VirusScanAct extends AppCompatActivity implements
        CircleDisplay.SelectionListener, View.OnClickListener
{

    /**
     * Holds the most recently created instance; set in onCreate and never cleared here.
     */
    public static Activity activity;
    private TextView scantext;
    ActivityManager am;
    Button button;
    Button fastscan;
    TextView countdown;
    /**
     * Read on every tick, so changing it during a scan changes the pacing of the packages still to
     * come.
     */
    boolean normalscan = true;
    /**
     * True from a button press until stoptimertask; both click handlers check it, so only one
     * Timer runs at a time.
     */
    boolean isscanning = false;
    ArrayList<String> data;
    /**
     * Total shown after the slash in the counter; set by getRotation from the package list size.
     */
    int countdowndata;
    float totalapps;
    /**
     * Arc degrees added for each package shown. Set by getRotation before each scan.
     */
    float progress_degree;
    /**
     * Non-null only while a scan runs; stoptimertask nulls it, so the completion message shows
     * once per scan.
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Index of the next package to show; reset to 0 when the list ends and in stoptimertask.
     */
    private int package_index = 0;
    Animation upanim;
    /**
     * Created with the activity on the main thread, so runnables posted from the Timer thread run
     * there and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Packages shown so far in this scan; the number before the slash in the counter.
     */
    int scanned_count = 0;
    /**
     * Running arc position in degrees; grows by progress_degree per package, reaching about 150
     * after the last one.
     */
    float current_angle = 0;
    int arc_progress = 0;
    private List<PackageInfo> PackList;
    public SeekArc mSeekArc;
    public TextView mSeekArcProgress;
    public CheckBox mTouchInside;
    public CheckBox mClockwise;
    public CheckBox mRoundedEdges;
    public SeekBar mProgressWidth;
    public SeekBar mArcWidth;
    public SeekBar mStartAngle;
    public SeekBar mSweepAngle;
    public SeekBar mRotation;

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#444444"));
            actionBar.setBackgroundDrawable(colorDrawable);
        }
        setContentView(R.layout.applauncher);
        // Looks up the platform's action bar title view by name; getIdentifier returns 0 when no
        // such id exists, and findViewById can still return null, hence both checks.
        int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        if (titleId > 0) {
            TextView titleView = findViewById(titleId);
            if (titleView != null) {
                titleView.setTextColor(Color.WHITE);
            }
        }

        upanim = AnimationUtils.loadAnimation(this, R.anim.push_up_out);
        activity = this;

        mSeekArc = findViewById(R.id.seekArc);
        scantext = findViewById(R.id.scantext);
        countdown = findViewById(R.id.countdown);
        button = findViewById(R.id.normalScan);
        fastscan = findViewById(R.id.fastscan);
        fastscan.setTextColor(getResources().getColor(R.color.deep_white));
        button.setTextColor(getResources().getColor(R.color.deep_white));

        button.setOnClickListener(new View.OnClickListener() {

                                      @Override
                                      public void onClick(View v) {

                                          // Set before the guard, so pressing this button during a
                                          // fast scan switches the rest of that scan to normal
                                          // pacing without starting a second timer.
                                          normalscan = true;
                                          if (!isscanning) {

                                              // Only the normal scan plays the push-up animation
                                              // on the scan text; the fast scan skips it.
                                              scantext.setAnimation(upanim);
                                              countdown.setVisibility(View.VISIBLE);
                                              isscanning = true;
                                              mSeekArc.setRotation(0);
                                              current_angle = 0;
                                              // Must run before startTimer so progress_degree and
                                              // countdowndata are set before the first tick.
                                              getRotation();
                                              startTimer();
                                          }
                                      }
                                  }
        );
        fastscan.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {

                                            normalscan = false;
                                            if (!isscanning) {

                                                countdown.setVisibility(View.VISIBLE);
                                                isscanning = true;
                                                mSeekArc.setRotation(0);
                                                current_angle = 0;
                                                getRotation();
                                                startTimer();
                                            }

                                        }
                                    }
        );

        // Read once with no flags; every scan walks this same list, so packages installed later
        // appear only after the activity is created again.
        PackList = getPackageManager().getInstalledPackages(0);
        scantext.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                .getDrawable(R.drawable.scan), null, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * This is triggered whenever the on screen slider has
     * been adjusted by touch
     *
     * @param val The current value
     * @param max The maximum value
     */
    @Override
    public void onSelectionUpdate(float val, float max) {
        Log.i("Main", "Selection update: " + val + ", max: " + max);
    }

    /**
     * This is triggered at the end of a touch when the value has been
     * selected.
     *
     * @param val The current value
     * @param max The maximum available value
     */
    @Override
    public void onValueSelected(float val, float max) {
        Log.i("Main", "Selection complete: " + val + ", max: " + max);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Shows package i of the given list in the given text view, with its label as text and its
     * icon on top, then advances the arc and the counter. Called once per tick with package_index,
     * which must be below the list size.
     */
    public void showPackage(Context context, TextView scantext, int i, List<PackageInfo> PackList2) {

        System.out.println("Stage 1");
        System.out.println("Stage 2 " + PackList2.size());
        PackageInfo PackInfo = PackList2.get(i);

        String AppName = PackInfo.applicationInfo.loadLabel(
                context.getPackageManager()).toString();
        scantext.setText("" + AppName);
        Drawable icon = context.getPackageManager().getApplicationIcon(
                PackInfo.applicationInfo);
        scantext.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        // Progress is advanced before scanned_count, so the arc and the counter move together on
        // each package.
        setCurrentProgress();
        scanned_count++;
        countdown.setText(scanned_count + "/" + countdowndata);
        System.out.println("Stage scanned_count " + scanned_count);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the timer and drops queued ticks when the screen leaves the foreground; it also
        // resets the idle screen even when no scan was running.
        stoptimertask();
    }

    public void startTimer() {
        // A new Timer for each scan, since a cancelled Timer cannot be scheduled again.
        timer = new Timer();

        initializeTimerTask();
        scantext.setVisibility(View.VISIBLE);
        // First tick at once, then every 40 ms; for example, 200 packages take roughly 8 seconds.
        timer.schedule(timerTask, 0, 40);


    }

    public void initializeTimerTask() {

        timerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        if (normalscan) {
                            try {
                                // In a normal scan this 20 ms pause runs on the main thread before
                                // each package is shown; a fast scan shows packages with no pause.
                                Thread.sleep(20);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // Once the index reaches the end, the next tick resets it and stops the
                        // scan; with an empty list this happens on the very first tick.
                        if (PackList != null && package_index < PackList.size()) {

                            showPackage(VirusScanAct.this, scantext, package_index, PackList);

                            package_index++;
                        } else {
                            package_index = 0;
                            stoptimertask();
                        }

                    }
                });
            }
        };
    }

    /**
     * Can run with no scan active: the cancel and the message are skipped when timer is null, and
     * the rest only resets the screen and counters.
     */
    public void stoptimertask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            Utility.displayMessage(this, getString(R.string.scan_complete));
            timer = null;
        }
        // Drops the ticks the timer already posted, so none runs after the scan stops.
        handler.removeCallbacksAndMessages(null);
        scantext.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                .getDrawable(R.drawable.scan), null, null);
        package_index = 0;
        scantext.setText(getResources().getString(R.string.virusscan));
        scanned_count = 0;
        countdown.setVisibility(View.GONE);
        isscanning = false;
    }

    /**
     * Builds a new list in the data field holding the package names of apps that have a launch
     * intent and pass the flag checks below, and returns that same list.
     */
    private ArrayList<String> getInstalledApps() {

        PackageManager pm = getPackageManager();

        data = new ArrayList<String>();
        List<ApplicationInfo> apps = pm
                .getInstalledApplications(PackageManager.GET_GIDS);

        for (ApplicationInfo app : apps) {
            if (pm.getLaunchIntentForPackage(app.packageName) != null
                    && (app.flags & ApplicationInfo.FLAG_SYSTEM) != 1) {

                if ((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 1) {
                    data.add(app.packageName);

                }

            }
        }

        return data;
    }

    /**
     * Sets the counter total and the per-package step so one full pass adds 150 degrees; for
     * example, 300 packages give a step of 0.5. With no packages the float division yields
     * infinity, but the scan stops on its first tick before the step is used.
     */
    public void getRotation() {
        totalapps = PackList.size();
        countdowndata = (int) totalapps;
        progress_degree = 150 / totalapps;
        System.out.println(" progress_degree " + progress_degree + " totalapps " + totalapps);

    }

    /**
     * Adds one step to the running angle and shows its integer part on the arc; for example, three
     * steps of 0.5 give 1.5, shown as 1. The fraction stays in current_angle, so truncation does
     * not build up across packages.
     */
    public void setCurrentProgress() {
        current_angle = current_angle + progress_degree;

        if (current_angle > 0) {
            arc_progress = (int) current_angle;
            mSeekArc.setProgress(arc_progress);
        }

        System.out.println(" current_angle " + current_angle);
    }
}
