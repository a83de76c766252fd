/*
 * Shows installed apps through an InstalledAdapter, lets the user pick rows, and copies the picked
 * apps' APK files to a backup folder in a background task. The fragment and its adapter share one
 * list object, so a row position indexes both the list and the adapter's check flags. The host
 * activity must implement BackupComplete, ReloadInterface and the adapter's onCheckChange. The
 * adapter is built in onAttach, which runs before onCreateView hands it to the list. A backup
 * reads the checked rows in getList, starts BackupTask, clears the checks, then relabels the
 * backed-up rows as archived.
 */
package com.lorronor.security.backup;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lorronor.security.AppInfo;
import com.lorronor.security.AppPreference;
import com.lorronor.security.MainActivity;
import com.lorronor.security.R;
import com.lorronor.security.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class InstalledFrag extends Fragment implements View.OnClickListener {

	public enum Backup {
		BACKUP_LOCAL, BACKUP_DRIVE, BACKUP_DROPBOX
	}

	private ArrayList<AppInfo> selected;
	private Button btn_backup;
	private ImageButton btn_reload;
	private ListView installed_list;
	public ImageButton btn_selectall;
	ActivityManager am;
	private AppPreference appPreference;

	private BackupComplete backupComplete;
	private ReloadInterface reloadInterface;
	public InstalledAdapter apkAdapter;

	/**
	 * List positions of the apps picked for backup, filled by getList and read by
	 * updateSelectedStatus.
	 */
	private List<Integer> selected_postns = new ArrayList<Integer>();

	private List<AppInfo> packageList = new ArrayList<AppInfo>();

	/**
	 * Keeps the given list object so the adapter built in onAttach wraps that same list.
	 */
	public InstalledFrag(List<AppInfo> packageList) {
		this.packageList = packageList;
	}

	public InstalledFrag() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.installedfrag, container, false);

		initViews(view);

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		apkAdapter = new InstalledAdapter(getActivity(), packageList);
		backupComplete = (BackupComplete) activity;
		reloadInterface = (ReloadInterface) activity;
		appPreference = AppPreference.getInstance(getActivity());

	}

	private void initViews(View view) {

		btn_backup = view.findViewById(R.id.btn_backup);
		btn_selectall = view.findViewById(R.id.btn_selectall);
		btn_reload = view.findViewById(R.id.btn_reload);

		btn_backup.setOnClickListener(this);
		btn_selectall.setOnClickListener(this);
		btn_reload.setOnClickListener(this);

		installed_list = view.findViewById(R.id.installed_list);
		installed_list.setAdapter(apkAdapter);

		installed_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int pos,
					long id) {

				// The row's tag is the holder set by the adapter's getView.
				InstalledAdapter.InstallHolder holder = (InstalledAdapter.InstallHolder) itemView.getTag();

				// Toggles the flag, mirrors it on the row's checkbox and adjusts the count, the
				// same steps a direct checkbox click takes.
				boolean isChecked = !apkAdapter.isChecked(pos);

				apkAdapter.setChecked(pos, isChecked);

				holder.app_select.setChecked(apkAdapter.isChecked(pos));

				if (isChecked) {
					apkAdapter.selected_counter++;
				} else {
					apkAdapter.selected_counter--;
				}

				apkAdapter.checkChange();
			}
		});

	}

	private void showBackupDialog() {

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.backup_complte));

		builder.setPositiveButton(R.string.view_backup,
				new DialogInterface.OnClickListener() {
					// The host activity must be a MainActivity for this cast to succeed.
					public void onClick(DialogInterface dialog, int id) {
						((MainActivity) getActivity()).swipePage();
					}
				});

		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		builder.create().show();

	}

	@Override
	public void onClick(View v) {
		if (v == btn_selectall) {
			// The button's selected state doubles as the select-all toggle, so each press flips
			// between checking and clearing every row.
			btn_selectall.setSelected(!btn_selectall.isSelected());
			updateAllCheckbox(btn_selectall.isSelected());

		} else if (v == btn_reload) {
			// Passes 0 to the host's reloadFrag; this fragment does not rebuild the list itself.
			reloadInterface.reloadFrag(0);
		} else if (v == btn_backup) {
			extractList(Backup.BACKUP_LOCAL);

		}
	}

	public void reloadFrag(List<AppInfo> packageList) {

		this.packageList = packageList;
		// setList inserts ad placeholders into this same list object, so packageList and the
		// adapter indexes stay aligned.
		apkAdapter.setList(packageList);

	}

	private void extractList(Backup type) {
		// getList also records the picked positions, which updateSelectedStatus needs after the
		// checks are cleared below.
		selected = getList();

		if (selected.size() > 0) {
			// The copy runs in the background while the rows are unchecked and relabelled straight
			// away, so the archived label can appear before the copy ends.
			new BackupTask(type).execute(selected);
			apkAdapter.fillCheckbox(false);

			updateSelectedStatus();

		} else {
            //display message
			Utility.displayMessage(getActivity(), getString(R.string.pls_select));
		}

	}

	private void updateAllCheckbox(boolean b) {
		apkAdapter.fillCheckbox(b);
	}

	// marks the visible rows of the selected apps as archived
	private void updateSelectedStatus() {

		try {
			for (int i = 0; i < selected_postns.size(); i++) {

				int position = selected_postns.get(i);
				// Adapter positions map to child views by subtracting the first visible position:
				// position 15 with row 12 at the top is child 3.
				int postn = position
						- installed_list.getFirstVisiblePosition();

				// A row scrolled out of view has no child view, so this returns null and the host
				// is asked to reload instead.
				View view = installed_list.getChildAt(postn);

				if (view != null) {
					// Rebinds the row, then overrides its status text and marks the AppInfo
					// archived so that later binds keep the label.
					apkAdapter.getView(position, view, installed_list);
					InstalledAdapter.InstallHolder iholder = (InstalledAdapter.InstallHolder) view.getTag();
					iholder.app_status.setText(getString(R.string.archived));

					apkAdapter.setAppArchived(selected_postns.get(i));
				} else {

					reloadInterface.reloadFrag(0);

				}

			}
		} catch (Exception e) {
		}

	}

	public ArrayList<AppInfo> getList() {
		selected_postns.clear();
		ArrayList<AppInfo> selectedApps = new ArrayList<AppInfo>();
		for (int i = 0; i < packageList.size(); i++) {

			// Null placeholders never count as selected, even though fillCheckbox(true) sets their
			// flags.
			if (apkAdapter.isChecked(i) && packageList.get(i) != null) {

				selectedApps.add(packageList.get(i));
				selected_postns.add(i);

			}
		}

		return selectedApps;
	}

	/**
	 * Copies each app's APK file into the backup folder and shows a progress dialog with one step
	 * per app.
	 */
	public class BackupTask extends AsyncTask<ArrayList<AppInfo>, String, String> {

		private ArrayList<AppInfo> backupList = new ArrayList<AppInfo>();
		private Backup backupType;
		private ProgressDialog dialog;

		BackupTask(Backup type) {
			this.backupType = type;
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setTitle(getString(R.string.gen_apk));
			dialog.setMessage(getString(R.string.apks));
			dialog.show();

		}

		@Override
		protected String doInBackground(ArrayList<AppInfo>... params) {

			try {

				// These are the same AppInfo objects as in the fragment's list, so the paths set
				// below change what the rows show.
				backupList = params[0];

				// The maximum is the app count; each app then publishes a step of 1.
				dialog.setMax(backupList.size());

				for (int i = 0; i < backupList.size(); i++) {
					AppInfo item = backupList.get(i);
					publishProgress("1", item.getAppName());

					try {
						PackageInfo pinfo = getActivity()
								.getPackageManager().getPackageInfo(
										item.getPackageName(), 0);
						// FLAG_SYSTEM is the bit value 1, so the masked flags equal 1 exactly for
						// system apps, which are skipped without a copy.
						if (!((pinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1)) {
							File apkFile = new File(
									pinfo.applicationInfo.publicSourceDir);
							InputStream in = null;
							OutputStream out = null;

							try {

								String filename = item.getAppName();

								String state = Environment
										.getExternalStorageState();
								
								File dir;
								
								// Uses the configured storage location while external storage is
								// mounted, and the app's cache folder otherwise.
								if (state.equals(Environment.MEDIA_MOUNTED)) {
									dir = new File(
											appPreference.getStorageLocation());
								} else {
									dir = getActivity().getCacheDir();
								}

								if (!dir.exists()) {
									dir.mkdirs();
								}

								// The app name becomes the file name, so an existing backup of the
								// same name is overwritten.
								File file = new File(dir.getPath() + "/"
										+ filename + ".apk");
								// Rejects names that resolve outside the folder, such as one
								// containing "../"; the throw lands in the IOException handler and
								// skips this app.
								if (!isInsideDir(dir, file)) {
									throw new IOException(
											"Invalid backup file name: "
													+ filename);
								}
								file.createNewFile();

								in = new FileInputStream(
										apkFile);
								out = new FileOutputStream(
										file);

								byte[] bf = new byte[1024];
								int len;
								// Copies in 1 KB chunks until read reports the end of the stream.
								while ((len = in.read(bf)) > 0) {
									out.write(bf, 0, len);
								}

								in.close();
								out.close();

								// Points the shared AppInfo at the copy, so the adapter then shows
								// the copy's size and loads its icon from it.
								backupList.get(i).setPath(
										file.getAbsolutePath());

							} catch (FileNotFoundException ex) {
								// File errors are only logged and the loop goes on to the next
								// app; the finally block closes whichever streams were opened.
								System.out.println("InstalledFrag.BackupTask.doInBackground() " + ex);
							} catch (IOException e) {
								System.out.println("InstalledFrag.BackupTask.doInBackground() " + e);
							} finally {
								try {
									if (in != null)
										in.close();
									if (out != null)
										out.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}

				}
			} catch (Exception e) {
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// values[0] is the step and values[1] the app name, both sent by publishProgress.
			dialog.incrementProgressBy(Integer.parseInt(values[0]));
			dialog.setMessage(values[1]);
		}

		@Override
		protected void onPostExecute(String result) {

			backupComplete.onBackupComplete();

			// Only a local backup shows the completion dialog here.
			if (backupType == Backup.BACKUP_LOCAL) {

				showBackupDialog();
				// The full bar stays up for 3 s without holding the main thread.
				installed_list.postDelayed(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
					}
				}, 3000);

			}

		}

	}

	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		// Appending the separator stops a sibling folder such as /data/backups2 from matching the
		// folder /data/backups.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Implemented by the host activity, which onPostExecute notifies once copying ends.
	 */
	public interface BackupComplete {
		public void onBackupComplete();
	}

}
