/*
 * Shows the backed-up apps in a list through ArchivedAdapter and acts on the checked ones.
 * onAttach builds the adapter over appInfos before onCreateView binds it to the list; the host
 * activity must implement ReloadInterface and be a MainActivity. Restore installs each checked
 * APK, clears all checks and marks the installed rows. Reload, and any installed row that is off
 * screen, ask the host to rebuild through reloadFrag(1). getList walks appInfos by the same
 * positions as the adapter's check array and records them in selected_postns for the status
 * update.
 */
package com.lorronor.security.backup;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorronor.security.AppInfo;
import com.lorronor.security.MainActivity;
import com.lorronor.security.R;
import com.lorronor.security.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class ArchivedFrag extends Fragment implements View.OnClickListener {
    ActivityManager am;
    private ListView archived_list;
    private List<AppInfo> appInfos = new ArrayList<AppInfo>();
    /**
     * Static, so it is shared by every instance; holds the apps picked by the last restore.
     */
    protected static List<AppInfo> selected = new ArrayList<AppInfo>();
    public ArchivedAdapter archivedAdapter;
    LinearLayout adslayout1;

    /**
     * List positions of the apps last returned by getList; updateSelectedStatus uses them to find
     * rows.
     */
    private List<Integer> selected_postns = new ArrayList<Integer>();
    private Button btn_restore;
    private ReloadInterface reloadInterface;
    private ImageButton btn_selectall, btn_reload;
    private List<Boolean> selection;
    private TextView txt_no_backup;

    public ArchivedFrag() {
        appInfos = new ArrayList<AppInfo>();
    }

    public ArchivedFrag(List<AppInfo> appInfos) {
        this.appInfos = appInfos;

    }

    /**
     * Requires onAttach (adapter) and onCreateView (txt_no_backup) to have run. An empty list shows
     * the empty text again.
     */
    public void reloadFrag(List<AppInfo> appInfos) {
        this.appInfos = appInfos;
        if (appInfos.size() > 0) {
            txt_no_backup.setVisibility(View.GONE);
        } else {
            txt_no_backup.setVisibility(View.VISIBLE);
        }

        archivedAdapter.setList(appInfos);
        try {
            archivedAdapter.notifyDataSetChanged();
        } catch (Exception e) {

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        selection = new ArrayList<Boolean>();
        View view = inflater.inflate(R.layout.archivedfrag, container, false);
        initView(view);
        // With no apps, the empty text keeps whatever visibility the layout gives it.
        if (appInfos.size() > 0) {
            txt_no_backup.setVisibility(View.GONE);
        }
        return view;


    }

    private void initView(View view) {


        btn_restore = view.findViewById(R.id.btn_restore);
        btn_selectall = view.findViewById(R.id.btn_selectall);
        btn_reload = view.findViewById(R.id.btn_reload);
        archived_list = view.findViewById(R.id.archived_list);
        txt_no_backup = view.findViewById(R.id.txt_no_backup);
        btn_restore.setOnClickListener(this);
        btn_selectall.setOnClickListener(this);
        btn_reload.setOnClickListener(this);
        // archivedAdapter must already exist here; onAttach runs before onCreateView, so it does.
        archived_list.setAdapter(archivedAdapter);
        archived_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) {
                // Every row, spacer rows included, is inflated with a holder in its tag, so this
                // cast finds one.
                ArchivedAdapter.ArchivedViewHolder holder = (ArchivedAdapter.ArchivedViewHolder) view.getTag();
                // Toggles the stored flag and mirrors it on the checkbox, then moves the adapter's
                // counter by one and reports it, since setChecked leaves the counter alone.
                boolean checked = !archivedAdapter.isChecked(pos);
                archivedAdapter.setChecked(pos, checked);
                holder.app_select.setChecked(archivedAdapter.isChecked(pos));
                if (checked) {
                    archivedAdapter.selected_counter++;
                } else {
                    archivedAdapter.selected_counter--;
                }
                archivedAdapter.checkChange();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        archivedAdapter = new ArchivedAdapter(getActivity(), appInfos, selection);
        reloadInterface = (ReloadInterface) activity;
    }

    @Override
    public void onClick(View v) {
        if (v == btn_restore) {
            extractList(InstalledFrag.Backup.BACKUP_LOCAL);
        } else if (v == btn_reload) {
            reloadInterface.reloadFrag(1);
        } else if (v == btn_selectall) {
            ((MainActivity) getActivity()).shareList(getList());
        }
    }

    private void extractList(InstalledFrag.Backup type) {
        try {
            // getList also refills selected_postns, which updateSelectedStatus reads after the
            // installs.
            selected = getList();
            if (selected.size() > 0) {
                if (type == InstalledFrag.Backup.BACKUP_LOCAL) {
                    // Checks are cleared before installing; the positions to mark are already
                    // saved in selected_postns.
                    archivedAdapter.fillCheckbox(false);
                    archivedAdapter.notifyDataSetChanged();
                    for (AppInfo appInfo : selected) {
                        // Starts an install for each chosen APK path in turn.
                        Utility.installApk(getActivity(), appInfo.getPath());
                    }

                    updateSelectedStatus();
                }
                btn_selectall.setSelected(false);
            } else {
                Utility.displayMessage(getActivity(), getString(R.string.pls_select));
            }
        } catch (Exception e) {
        }

    }

    /**
     * For each installed position still on screen, rebinds the row, sets its status text and marks
     * the app installed; each position scrolled out of view triggers a full reload instead.
     */
    private void updateSelectedStatus() {
        for (int i = 0; i < selected_postns.size(); i++) {
            int position = selected_postns.get(i);
            // Children are indexed from the first visible row; for example, with row 5 first on
            // screen, position 7 is child 2, and an off-screen position gives null.
            View view = archived_list.getChildAt(position - archived_list.getFirstVisiblePosition());
            if (view != null) {
                archivedAdapter.getView(position, view, archived_list);
                ArchivedAdapter.ArchivedViewHolder holder = (ArchivedAdapter.ArchivedViewHolder) view.getTag();
                holder.app_status.setText(getString(R.string.installed));
                archivedAdapter.setAppInstalled(selected_postns.get(i));
            } else {
                reloadInterface.reloadFrag(1);
            }
        }
    }

    private void updateAllCheckbox(boolean status) {
        archivedAdapter.fillCheckbox(status);
    }

    /**
     * Collects checked apps by list position, skipping null spacer rows, whose flags are also set
     * when every checkbox is filled. The fragment and the adapter hold the same list object,
     * spacers included, so positions line up.
     */
    public List<AppInfo> getList() {
        selected_postns.clear();
        List<AppInfo> selectedApps = new ArrayList<AppInfo>();
        for (int i = 0; i < appInfos.size(); i++) {
            if (archivedAdapter.isChecked(i) && appInfos.get(i) != null) {
                selectedApps.add(appInfos.get(i));
                selected_postns.add(i);
            }
        }
        return selectedApps;
    }

}
