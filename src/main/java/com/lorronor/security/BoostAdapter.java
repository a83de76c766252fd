/*
 * Backs a ListView of AppInfo rows, each showing icon, name, version and install date with a
 * checkbox. Check state lives in mCheckStates, indexed by list position, and selected_counter
 * holds how many are checked. fillCheckbox and the checkbox click listener report the counter to
 * the hosting Context through checkChange(); that Context must implement onCheckChange. setList
 * pads the list with null entries via updateAds, then reallocates mCheckStates to the new size,
 * which drops earlier flags. getView fills only non-null rows.
 */
package com.lorronor.security;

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

import com.lorronor.security.backup.onCheckChange;
import com.lorronor.security.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BoostAdapter extends BaseAdapter {
    private List<AppInfo> appInfos = new ArrayList<AppInfo>();
    private Context context;
    public int selected_counter;
    protected List<Boolean> checked;
    /**
     * One check flag per list position, read by getView and isChecked; it is allocated in the
     * constructor and in setList but not resized by remove.
     */
    public boolean[] mCheckStates;
    private final int ITEM_AD = 0;
    private final int ITEM_DATA = 1;

    private onCheckChange checkChange;

    public BoostAdapter(Context context, List<AppInfo> appInfos) {
        this.context = context;
        // The cast throws ClassCastException if the context does not implement onCheckChange, so
        // the adapter must be built with such a host.
        checkChange = (onCheckChange) context;
        this.appInfos = appInfos;
        mCheckStates = new boolean[appInfos.size()];
    }


    /**
     * Inserts a null placeholder at each index i where (i + 17) % 10 == 0, that is 3, 13, 23 and
     * so on. Each insert grows the list, so the loop bound rises and later items shift by one; for
     * example, 5 items become 6 with null at index 3.
     */
    private void updateAds() {
        for (int i = 0; i < appInfos.size(); i++) {
            if ((i + 17) % 10 == 0)
                appInfos.add(i, null);
        }
    }

    /**
     * Every flag takes status, and selected_counter becomes the full item count (null placeholders
     * included) or zero. The host is then told, and the list is redrawn.
     */
    public void fillCheckbox(boolean status) {
        Arrays.fill(mCheckStates, status);
        if (status)
            selected_counter = appInfos.size();
        else
            selected_counter = 0;
        checkChange();
        notifyDataSetChanged();
    }

    public void setList(List<AppInfo> packageList) {
        appInfos = packageList;
        updateAds();
        mCheckStates = new boolean[appInfos.size()];
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Position % 10 == 3 gives ITEM_AD, the same indexes updateAds fills with null. Both view
        // types still inflate the same row layout in getView.
        return (position + 7) % 10 == 0 ? ITEM_AD : ITEM_DATA;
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
        // Every row reports id 0, so the id handed to item click listeners carries no information.
        return 0;
    }

    protected void setAppInstalled(int position) {
        AppInfo appInfo = appInfos.get(position);
        appInfo.setApkInstalled(true);
    }

    public void remove(AppInfo appInfo) {
        appInfos.remove(appInfo);
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = null;
        BoostHolder holder;

        // Child views are looked up once per inflated row and kept in a BoostHolder on the view's
        // tag; recycled rows reuse that holder.
        if (convertView == null) {
            view = inflater.inflate(R.layout.ramboost_row, parent, false);
            holder = new BoostHolder();
            holder.app_icon = view.findViewById(R.id.app_icon);
            holder.apkname = view.findViewById(R.id.app_name);
            holder.app_status = view.findViewById(R.id.txt_archived);
            holder.app_size = view.findViewById(R.id.app_size);
            holder.txt_install_date = view.findViewById(R.id.txt_install_date);
            holder.app_select = view.findViewById(R.id.app_select);
            holder.app_size.setTag(holder);
            view.setTag(holder);

        } else {
            view = convertView;
            holder = (BoostHolder) view.getTag();
        }

        // Any exception while filling the row is swallowed, and the view is returned as it stands.
        try {
            AppInfo appInfo = appInfos.get(position);
            if (appInfo != null) {

                holder.app_size.setText("V"+appInfo.getAppVersionName());
                holder.txt_install_date.setText(Utility.getDate(appInfo.getAppInstalledDate()));

                Bitmap bitmap = appInfo.getAppIconBitmap();
                if (bitmap != null)
                    holder.app_icon.setImageBitmap(bitmap);
                else {

                    try {
                        // With no cached bitmap, the icon comes from the package's ApplicationInfo
                        // after sourceDir and publicSourceDir point at appInfo.getPath(). Any
                        // failure, such as the package not being found, clears the icon.
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(appInfo.getPackageName(), PackageManager.GET_PERMISSIONS);
                        packageInfo.applicationInfo.sourceDir = appInfo.getPath();
                        packageInfo.applicationInfo.publicSourceDir = appInfo.getPath();
                        holder.app_icon.setImageDrawable(context.getPackageManager().getApplicationIcon(packageInfo.applicationInfo));
                    } catch (Exception e) {
                        holder.app_icon.setImageBitmap(null);
                    }
                }
                holder.apkname.setText(appInfo.getAppName());

                // The tag carries the position so the click listener can find its mCheckStates
                // slot. It is reset on every bind because rows are recycled.
                holder.app_select.setTag(position);
                holder.app_select.setChecked(mCheckStates[position]);

                holder.app_select.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox buttonView = (CheckBox) v;
                        // By the time onClick runs, the CheckBox has already toggled, so isChecked
                        // is the new state. The counter moves by one, and the flag is stored at
                        // the tagged position.
                        boolean isChecked = buttonView.isChecked();
                        if (isChecked)
                            selected_counter++;
                        else
                            selected_counter--;
                        mCheckStates[(Integer) buttonView.getTag()] = isChecked;
                        checkChange();

                    }
                });
            }
        } catch (Exception e) {
        }
        return view;
    }

    /**
     * Views of one row, kept on the row's tag; RamBoostActivity reads app_select from it on item
     * clicks.
     */
    protected class BoostHolder {
        private ImageView app_icon;
        private TextView apkname, app_size, txt_install_date;
        protected TextView app_status;
        protected CheckBox app_select;

    }

    private class AdHolder {

        private LinearLayout ad_layout;

    }

    public boolean isChecked(int position) {
        return mCheckStates[position];
    }

    public void setChecked(int position, boolean isChecked) {
        mCheckStates[position] = isChecked;
    }

    /**
     * Passes the current selected_counter to the host with the constant 2 as the first argument.
     */
    protected void checkChange() {
        checkChange.oncheckchange(2, selected_counter);
    }
}
