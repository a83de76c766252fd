/*
 * Shows the settings screen: six checkboxes mirror boolean flags read and written through
 * app.ads.Utils, two rows open store pages, and a storage row lets the user pick a new backup
 * folder. The flags load once in setinitialData and are all written back in setData when the
 * screen pauses, while ck_ram1 also saves at once and broadcasts ON_GOING_NOTIFICATION. A folder
 * picked in ChangeStorage comes back through onActivityResult, which saves the new path in
 * AppPreference and starts CopyFile to move the old folder's files there. The progress field is
 * shared between that method and CopyFile, which updates and dismisses the dialog on the UI
 * thread.
 */
package com.lorronor.security;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorronor.security.storage.ChangeStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Settings extends AppCompatActivity {
	/**
	 * Opened by moreApps; being public static and not final, other code can replace it before a
	 * tap.
	 */
	public static String moreAppsUrl = "https://play.google.com/store/apps/developer?id=Sample+Developer";
    /**
     * Shown by onActivityResult before a move starts, then dismissed by CopyFile.onPostExecute, or
     * right away when the old folder does not exist.
     */
    private ProgressDialog progress;
    ActivityManager am;
    /**
     * Each box mirrors one stored flag: setinitialData reads the flags into the boxes and setData
     * writes the box states back.
     */
    CheckBox ck_backup1, ck_backup2, ck_backup3, ck_ram1, ck_ram2, ck_ram3;
    app.ads.Utils utils;
    LinearLayout moreapps;
    LinearLayout rateapp;
    LinearLayout adslayout1;

    TextView txt_storage_path;
    RelativeLayout rl_storage;
    /**
     * Source of the current backup folder path; it is assigned in onCreate, so it can only be used
     * after onCreate has run.
     */
    AppPreference appPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.appsettings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // Must come after setContentView, because it looks up the checkboxes and rows in that
        // layout.
        setinitialData();
        appPreference = AppPreference.getInstance(this);
        txt_storage_path = findViewById(R.id.txt_storage_path);
        rl_storage = findViewById(R.id.rl_storage);
        rl_storage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.this,ChangeStorage.class);
                // The picker starts at the external storage root, and its result arrives in
                // onActivityResult under request code 101.
                intent.putExtra("directory", Environment.getExternalStorageDirectory().getAbsolutePath());
                startActivityForResult(intent, 101);
        }
    });
      txt_storage_path.setText(appPreference.getStorageLocation());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code is accepted; only RESULT_OK with a non-empty path extra goes on, and
        // choosing the folder already in use does nothing.
        if (data != null && resultCode == RESULT_OK) {
            String inputPath = data.getStringExtra("path");
            if(inputPath != null && inputPath.length() > 0){
                if (!appPreference.getStorageLocation().equals(inputPath)) {
                    try {
                        progress = new ProgressDialog(Settings.this);
                        progress.setTitle(getString(R.string.moving_backups));
                        progress.setCancelable(false);
                        progress.setIndeterminate(true);
                        progress.show();

                        // The source File is built from the old preference value before it is
                        // overwritten below, so the task still reads from the old folder.
                        if (new File(appPreference.getStorageLocation()).exists()) {
                            new CopyFile().execute(new File(appPreference.getStorageLocation()), new File(inputPath));
                        } else {
                            // nothing to move, so no task will dismiss the dialog
                            progress.dismiss();
                        }

                        // Saved as soon as the move starts, not when it ends, so the label shows
                        // the new path while files are still being moved in the background.
                        appPreference.setStorageLocation(inputPath);
                        txt_storage_path.setText(inputPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                        progress.dismiss();
                    }
                }
            }
        }
    }

    /**
     * Moves the files that sit directly inside params[0] into params[1], so callers must pass the
     * source first and the target second; each name is reported to the dialog while it moves.
     */
    private class CopyFile extends AsyncTask<File, String, Boolean>{
        @Override
        protected Boolean doInBackground(File... params) {
            try{
                File sourceLocation = params[0];
                File targetLocation = params[1];
                // A source that is not a directory is skipped, and the task just ends.
                if(sourceLocation.isDirectory()){
                    // The target counts as ready if it already exists or mkdirs creates it; if
                    // neither holds, nothing is moved.
                    boolean success = targetLocation.exists();
                    if(!success){
                        success = targetLocation.mkdirs();
                    }

                    if(success){
                        String[] children = sourceLocation.list();
                        for (String childName : children) {
                            File aChild = new File(sourceLocation, childName);
                            File bChild = new File(targetLocation, childName);
                            publishProgress(aChild.getName());
                            // A child that is itself a directory cannot be opened as a file
                            // stream, so its open fails inside moveFile, is logged, and the child
                            // stays where it is.
                            moveFile(aChild, bChild);
                        }
                    }
                }
            }catch(IOException ioe){
                ioe.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread and replaces the dialog text with the name of the file now
            // being moved.
            progress.setMessage(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Runs on the UI thread after doInBackground returns, whether or not any file moved,
            // which closes the non-cancelable dialog.
            progress.dismiss();
        }
    }

    /* Copies one file to the target and deletes the source afterwards. */
    private boolean moveFile(File sourceFile, File destFile) throws IOException {
        InputStream inStream = null;
        OutputStream outStream = null;
        // Stays false unless the whole copy finishes and the source is then deleted.
        boolean result = false;

        try{
            inStream = new FileInputStream(sourceFile);
            outStream = new FileOutputStream(destFile);
        } catch(FileNotFoundException fnfe){
            fnfe.printStackTrace();
            if (inStream != null) {
                inStream.close();
            }
        }

        if(inStream != null && outStream != null){
            // Copies in 1 KB chunks: a 2500-byte file takes writes of 1024, 1024 and 452 bytes
            // before read returns -1.
            byte[] buffer = new byte[1024];
            boolean copied = false;
            try{
                int nwread = 0;

                while((nwread = inStream.read(buffer)) > 0){
                    outStream.write(buffer, 0, nwread);
                }
                // Set only once the loop reaches end of input, so a read or write failure leaves
                // the source in place.
                copied = true;
            }catch(IOException ioe){
                ioe.printStackTrace();
            }finally{
                try{
                    inStream.close();
                    outStream.close();
                }catch(IOException ioe){
                    ioe.printStackTrace();
                }
            }

            // The source is deleted only after a complete copy, and the method returns whether
            // that delete worked.
            if (copied) {
                result = sourceFile.delete();
            }
        }
        return result;
    }

    /**
     * Each box is set from its stored flag before any listener is attached, so these setChecked
     * calls do not fire the ck_ram1 save and broadcast.
     */
    public void setinitialData() {
        utils = new app.ads.Utils();

        ck_backup1 = findViewById(R.id.ck_backup1);
        ck_backup2 = findViewById(R.id.ck_backup2);
        ck_backup3 = findViewById(R.id.ck_backup3);

        ck_ram1 = findViewById(R.id.ck_ram1);
        ck_ram2 = findViewById(R.id.ck_ram2);
        ck_ram3 = findViewById(R.id.ck_ram3);

        if (utils.get_ck_backup1(getApplicationContext())) {
            ck_backup1.setChecked(true);
        } else {
            ck_backup1.setChecked(false);
        }

        if (utils.get_ck_backup2(getApplicationContext())) {
            ck_backup2.setChecked(true);
        } else {
            ck_backup2.setChecked(false);
        }

        if (utils.get_ck_backup3(getApplicationContext())) {
            ck_backup3.setChecked(true);
        } else {
            ck_backup3.setChecked(false);
        }

        if (utils.get_ck_ram1(getApplicationContext())) {
            ck_ram1.setChecked(true);
        } else {
            ck_ram1.setChecked(false);
        }

        if (utils.get_ck_ram2(getApplicationContext())) {
            ck_ram2.setChecked(true);
        } else {
            ck_ram2.setChecked(false);
        }

        if (utils.get_ck_ram3(getApplicationContext())) {
            ck_ram3.setChecked(true);
        } else {
            ck_ram3.setChecked(false);
        }

        moreapps = findViewById(R.id.moreapps);
        rateapp = findViewById(R.id.rateapp);
        moreapps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreApps(Settings.this);
            }
        });
        rateapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateUs(Settings.this);
                new app.ads.Utils().rateUs(getApplicationContext());
            }
        });

        // Only ck_ram1 saves at once and broadcasts ON_GOING_NOTIFICATION, so receivers learn of
        // the change right away; the other boxes are stored only when the screen pauses.
        ck_ram1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    utils.set_ck_ram1(getApplicationContext(), true);
                } else {
                    utils.set_ck_ram1(getApplicationContext(), false);
                }

                Intent in = new Intent("ON_GOING_NOTIFICATION");
                sendBroadcast(in);

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home arrow closes this screen; onPause still runs afterwards, so setData
        // stores the boxes.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the current state of all six checkboxes back through utils.
     */
    private void setData() {

        if (ck_backup1.isChecked()) {
            utils.set_ck_backup1(getApplicationContext(), true);
        } else {
            utils.set_ck_backup1(getApplicationContext(), false);
        }

        if (ck_backup2.isChecked()) {
            utils.set_ck_backup2(getApplicationContext(), true);
        } else {
            utils.set_ck_backup2(getApplicationContext(), false);
        }

        if (ck_backup3.isChecked()) {
            utils.set_ck_backup3(getApplicationContext(), true);
        } else {
            utils.set_ck_backup3(getApplicationContext(), false);
        }

        if (ck_ram1.isChecked()) {
            utils.set_ck_ram1(getApplicationContext(), true);
        } else {
            utils.set_ck_ram1(getApplicationContext(), false);
        }

        if (ck_ram2.isChecked()) {
            utils.set_ck_ram2(getApplicationContext(), true);
        } else {
            utils.set_ck_ram2(getApplicationContext(), false);
        }

        if (ck_ram3.isChecked()) {
            utils.set_ck_ram3(getApplicationContext(), true);
        } else {
            utils.set_ck_ram3(getApplicationContext(), false);
        }

    }

    @Override
    protected void onPause() {

        // Called before super.onPause, so the flags are stored whenever the screen leaves the
        // foreground, including when ChangeStorage opens on top of it.
        setData();
        super.onPause();
    }

    public void rateUs(Context context) {
        // The store listing URL is built from this app's package name.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        // NEW_TASK lets the view intent start even when the context passed in is not an activity.
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(browserIntent);
    }

    public void moreApps(Context context) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(moreAppsUrl));
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(browserIntent);
    }
}
