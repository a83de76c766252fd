/*
 * Backs a list of backed-up apps, one row each with icon, name, version, file size and date,
 * installed status and a checkbox. Null entries are spacer rows inserted by setList; they get
 * their own view type and their rows are not filled in. Check state lives in mCheckStates, indexed
 * by list position, and selected_counter tracks how many rows are checked. Each change is reported
 * through checkChange to the context, which must implement onCheckChange. ArchivedFrag flips
 * checks through isChecked and setChecked and adjusts selected_counter itself.
 */
package com.lorronor.security.backup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorronor.security.AppInfo;
import com.lorronor.security.R;
import com.lorronor.security.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ArchivedAdapter extends BaseAdapter {
    private final int ITEM_AD = 0, ITEM_DATA = 1;
    private Context context;
    protected List<Boolean> checked;
    public int selected_counter;
    /**
     * One flag per list position, spacer rows included; resized only by the constructor and
     * setList, and all false after each resize.
     */
    public boolean[] mCheckStates;
    /**
     * Holds the list object the caller passed in, so spacers inserted by setList appear in the
     * caller's list too.
     */
    private List<AppInfo> appInfos = new ArrayList<AppInfo>();
    private onCheckChange checkChange;

    public ArchivedAdapter(Context mainActivity, List<AppInfo> appInfos, List<Boolean> selection) {
        this.context = mainActivity;
        // The context must implement onCheckChange, or this cast throws ClassCastException.
        this.checkChange = (onCheckChange) mainActivity;
        this.appInfos = appInfos;
        // The constructor inserts no spacers; only setList does.
        mCheckStates = new boolean[appInfos.size()];
    }

    /**
     * Sets every row to one state and sets selected_counter to match: either the number of apps,
     * spacer rows aside, or zero.
     */
    public void fillCheckbox(boolean status) {

        Arrays.fill(mCheckStates, status);
        if (status) {
            selected_counter = appInfos.size() - Collections.frequency(appInfos, null);
        } else {
            selected_counter = 0;
        }
        checkChange();
        notifyDataSetChanged();
    }

    public void setList(List<AppInfo> appInfos) {
        this.appInfos = appInfos;
        // Spacers go in before the check array is sized, so the array covers every row, spacers
        // included.
        updateAds();
        mCheckStates = new boolean[appInfos.size()];
        notifyDataSetChanged();
    }

    /**
     * Inserts a null wherever position + 17 is a multiple of ten, that is at 3, 13, 23 and so on.
     * Each insert shifts later entries down one and grows the size, so the loop meets the next
     * target ten rows later; for example, 25 apps become 28 rows with spacers at 3, 13 and 23.
     */
    private void updateAds() {
        for (int position = 0; position < appInfos.size(); position++) {
            if ((position + 17) % 10 == 0) {
                appInfos.add(position, null);
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Spacer rows get their own type, so they never reuse a recycled app row.
        return appInfos.get(position) == null ? ITEM_AD : ITEM_DATA;
    }

    @Override
    public Object getItem(int position) {
        return appInfos.get(position);
    }

    @Override
    public int getCount() {
        return appInfos.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Marks the app at this list position as installed so later binds show the installed text; the
     * position must hold an app, not a spacer.
     */
    protected void setAppInstalled(int position) {
        appInfos.get(position).setApkInstalled(true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ArchivedViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(this.context);

        // New rows get a holder stored as the view's tag; recycled rows reuse it, so every field
        // below is set again on each bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.req_item, parent, false);
            holder = new ArchivedViewHolder();
            holder.app_icon = convertView.findViewById(R.id.app_icon);
            holder.apkname = convertView.findViewById(R.id.app_name);
            holder.app_status = convertView.findViewById(R.id.txt_archived);
            holder.app_per_count = convertView.findViewById(R.id.app_per_count);
            holder.txt_size_date = convertView.findViewById(R.id.txt_size_date);
            holder.app_select = convertView.findViewById(R.id.app_select);
            // The version label also carries the holder, so its click listener can reach the row's
            // permissions.
            holder.app_per_count.setTag(holder);
            convertView.setTag(holder);
        } else {
            holder = (ArchivedViewHolder) convertView.getTag();
        }
        try {
            AppInfo appInfo = appInfos.get(position);
            if (appInfo != null) {
                holder.app_per_count.setText("V" + appInfo.getAppVersionName());
                // The size comes from the backup file's length on disk; the date is the app's
                // stored install date.
                holder.txt_size_date.setText(Utility.formatSize(new File(appInfo.getPath()).length()) + " | " + Utility.getDate(appInfo.getAppInstalledDate()));
                Bitmap bitmap = appInfo.getAppIconBitmap();
                if (bitmap != null) {
                    holder.app_icon.setImageBitmap(bitmap);
                } else {
                    // With no stored bitmap, the icon is read from the backup APK by pointing
                    // sourceDir and publicSourceDir at its path. If the file can't be read, the
                    // catch clears the icon.
                    try {
                        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(appInfo.getPath(), PackageManager.GET_PERMISSIONS);
                        packageInfo.applicationInfo.sourceDir = appInfo.getPath();
                        packageInfo.applicationInfo.publicSourceDir = appInfo.getPath();
                        holder.app_icon.setImageDrawable(context.getPackageManager().getApplicationIcon(packageInfo.applicationInfo));
                    } catch (Exception e) {
                        holder.app_icon.setImageBitmap(null);
                    }
                }
                if (appInfo.isApkInstalled()) {
                    holder.app_status.setText(context.getResources().getString(R.string.installed));
                } else {
                    holder.app_status.setText("");
                }
                holder.apkname.setText(appInfo.getAppName());
                // Permissions are stored as one string joined by '#'; they are split here and
                // shown in a dialog when the version label is tapped.
                holder.permissions = appInfo.getPermissions().toString().split("#");
                // The position is read back from the tag at click time, so a recycled checkbox
                // updates the right slot.
                holder.app_select.setTag(position);
                holder.app_select.setChecked(mCheckStates[position]);

                // Replaced on every bind. The click has already toggled the box, so isChecked is
                // the new state; the counter moves by one and the change is reported.
                holder.app_select.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        CheckBox buttonView = (CheckBox) view;
                        boolean isChecked = buttonView.isChecked();
                        if (isChecked) {
                            selected_counter++;
                        } else {
                            selected_counter--;
                        }
                        mCheckStates[(Integer) buttonView.getTag()] = isChecked;
                        checkChange();
                    }
                });
                holder.app_per_count.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArchivedViewHolder holder = (ArchivedViewHolder) v.getTag();
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(context.getResources().getString(R.string.perms));
                        builder.setMessage(Utility.getPermissions(holder.permissions));
                        builder.show();
                    }

                });
            }
        } catch (Exception e) {
        }
        return convertView;
    }

    private class AdHolder {
        private LinearLayout ad_layout;
    }

    protected class ArchivedViewHolder {

        private TextView apkname;
        private ImageView app_icon;
        private TextView app_per_count;
        private String[] permissions;
        private TextView txt_size_date;
        protected TextView app_status;
        protected CheckBox app_select;
    }

    public boolean isChecked(int position) {
        return mCheckStates[position];
    }

    /**
     * Sets only the flag; the caller must adjust selected_counter and call checkChange, as
     * ArchivedFrag's item click does.
     */
    public void setChecked(int position, boolean isChecked) {
        mCheckStates[position] = isChecked;
    }

    /**
     * Reports the current count, with a fixed first argument of 1.
     */
    protected void checkChange() {
        checkChange.oncheckchange(1, selected_counter);
    }

}
