/*
 * Backs a ListView of app entries with one selectable row per AppInfo, where null entries mark
 * slots kept for ads. setList puts those null placeholders into the given list and sizes a
 * parallel array of check flags to match, so list index, row position and flag index all line up.
 * Row checkbox clicks, fillCheckbox and outside callers change the flags and selected_counter, and
 * each change is reported to the host context through its onCheckChange callback. getView binds
 * each non-null entry's version, size, install date, icon, name, archived label and permissions.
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
import android.widget.TextView;

import com.lorronor.security.AppInfo;
import com.lorronor.security.R;
import com.lorronor.security.util.Utility;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class InstalledAdapter extends BaseAdapter {

	/**
	 * Same list object the caller passed in; setList adds null placeholders to it in place.
	 */
	private List<AppInfo> packageList;
	private Context context;

	/**
	 * One flag per list index, placeholders included; it is replaced only by the constructor and
	 * setList, which also drop any earlier selection.
	 */
	public boolean[] mCheckStates;

	private final int ITEM_AD = 0;
	private final int ITEM_DATA = 1;

	/**
	 * Number of checked app rows, kept in step by the click handlers here and in the fragment, and
	 * reset or recomputed by fillCheckbox.
	 */
	public int selected_counter;
	private onCheckChange checkChange;

	public InstalledAdapter(Context mainActivity,
			List<AppInfo> packageList) {
		this.context = mainActivity;
		// The context must implement onCheckChange, otherwise this cast throws ClassCastException
		// when the adapter is built.
		this.checkChange = (onCheckChange) mainActivity;
		this.packageList = packageList;
		// Placeholders are not added here, only in setList.
		mCheckStates = new boolean[packageList.size()];
	}

	// inserts a null placeholder at every ad slot
	private void updateAds() {

		// The list grows while this loop runs, so size() is reread on each pass, and slots fall at
		// indexes 3, 13, 23 and so on. For example, a list of 5 apps gets null at index 3 and
		// becomes 6 long, with the former fourth app moved to index 4.
		for (int i = 0; i < packageList.size(); i++) {

			int mod = (i + 17) % 10;

			if (mod == 0) {

				packageList.add(i, null);

			}

		}

	}

	public void fillCheckbox(boolean status) {
		Arrays.fill(mCheckStates, status);

		if (status) {
			// Counts only real entries: with 12 slots of which one is a placeholder,
			// selected_counter becomes 11, even though every flag, the placeholder's included, is
			// set to true.
			selected_counter = packageList.size() - Collections.frequency(packageList, null);

		} else {
			selected_counter = 0;
		}

		// The listener hears the new count before the list redraws with the new flag values.
		checkChange();
		notifyDataSetChanged();

	}

	public void setList(List<AppInfo> packageList) {
		this.packageList = packageList;
		updateAds();
		// Sized after updateAds so the array also covers the placeholder slots.
		mCheckStates = new boolean[packageList.size()];
		notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {

		// Must match updateAds. For example, position 3 gives 20 % 10 == 0, an ad row once
		// updateAds has put its placeholder there.
		int counter = position + 17;
		int mod = counter % 10;

		// The null check keeps a slot position as a data row when no placeholder sits there, as
		// with a list passed only through the constructor.
		if (mod == 0 && packageList.get(position) == null) {

			return ITEM_AD;
		} else {
			return ITEM_DATA;
		}

	}

	@Override
	public int getCount() {
		return packageList.size();

	}

	@Override
	public Object getItem(int i) {
		// Returns null for a placeholder slot.
		return packageList.get(i);
	}

	protected void setAppArchived(int postn) {
		// Throws NullPointerException if postn is a placeholder slot.
		packageList.get(postn).setAppArchived(true);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = LayoutInflater.from(context);
		final InstallHolder holder;

		// Inflates a row and caches its child views in a holder only when there is no recycled
		// view to reuse.
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.req_item, parent, false);

			holder = new InstallHolder();

			holder.app_icon = convertView.findViewById(R.id.app_icon);
			holder.apkname = convertView.findViewById(R.id.app_name);
			holder.app_status = convertView.findViewById(R.id.txt_archived);
			holder.app_per_count = convertView.findViewById(R.id.app_per_count);
			holder.txt_size_date = convertView.findViewById(R.id.txt_size_date);

			holder.app_select = convertView.findViewById(R.id.app_select);

			// Lets the permission click handler reach this row's holder, and so its permissions,
			// from the clicked view alone.
			holder.app_per_count.setTag(holder);

			convertView.setTag(holder);

		} else {
			holder = (InstallHolder) convertView.getTag();
		}

		try {

			AppInfo appInfo = packageList.get(position);

			// Placeholder rows skip all binding, so no values or listeners are set for them here.
			if (appInfo !=null) {
				holder.app_per_count.setText("V" + appInfo.getAppVersionName());
				// Size is read from the file at the stored path, so after a backup it is the size
				// of the copied APK.
				holder.txt_size_date.setText(Utility.formatSize(new File(
						appInfo.getPath()).length())
						+ " | "
						+ Utility.getDate(appInfo.getAppInstalledDate()));

				Bitmap bitmap = appInfo.getAppIconBitmap();
				if (bitmap != null) {
					holder.app_icon.setImageBitmap(bitmap);
				} else {

					// Without a cached bitmap, the icon is loaded from the stored APK path by
					// pointing the fetched application info at that path before asking
					// PackageManager for its icon; any failure clears the icon.
					try {
						PackageInfo packageInfo = context
								.getPackageManager()
								.getPackageInfo(appInfo.getPackageName(),
										PackageManager.GET_PERMISSIONS);
						packageInfo.applicationInfo.sourceDir = appInfo
								.getPath();
						packageInfo.applicationInfo.publicSourceDir = appInfo
								.getPath();
						holder.app_icon.setImageDrawable(context
								.getPackageManager().getApplicationIcon(
										packageInfo.applicationInfo));
					} catch (Exception e) {
						holder.app_icon.setImageBitmap(null);
					}

				}

				if (appInfo.isAppArchived()) {
					holder.app_status.setText(context.getResources().getString(
							R.string.archived));
				} else {
					holder.app_status.setText("");
				}

				holder.apkname.setText(appInfo.getAppName());
				// Permissions are kept as one string joined by '#' and are split back into an
				// array for the permissions dialog.
				holder.permissions = appInfo.getPermissions().toString().split("#");

				// Rows are recycled, so the click handler reads the position from this tag instead
				// of a captured value.
				holder.app_select.setTag(Integer.valueOf(position));
				holder.app_select.setChecked(mCheckStates[position]);

				holder.app_select.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						CheckBox buttonView = (CheckBox) v;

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

						InstallHolder holder = (InstallHolder) v.getTag();

						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("Permissions");

						String msg = Utility.getPermissions(holder.permissions).toString();
						builder.setMessage(msg);
						builder.show();
					}
				});

			}

		} catch (Exception e) {
		}

		return convertView;

	}

	protected class InstallHolder {

		private TextView apkname, txt_size_date;
		protected TextView app_status;
		private TextView app_per_count;

		protected CheckBox app_select;
		private ImageView app_icon;
		
		private String[] permissions;

	}

	public boolean isChecked(int position) {
		return mCheckStates[position];
	}

	public void setChecked(int position, boolean isChecked) {
		mCheckStates[position] = isChecked;

	}

	/**
	 * Reports a fixed first argument of 0 together with the current count.
	 */
	protected void checkChange() {
		checkChange.oncheckchange(0, selected_counter);

	}

}
