/*
 * Lets the user walk the folder tree from a given start and return one folder. showFolder rebuilds
 * the folders list and the adapter's labels together, so a tapped position indexes the same File
 * in both. A tap opens that folder, and the button returns the folder shown.
 */
package com.lorronor.security.storage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorronor.security.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Folder picker started with the extra "directory". It lists the sub-folders of the folder shown,
 * with ".." for its parent; the button returns that folder as the extra "path".
 */
public class ChangeStorage extends AppCompatActivity implements
        AdapterView.OnItemClickListener, View.OnClickListener {

    private File current;
    private TextView txt_current_path;
    private final List<File> folders = new ArrayList<File>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_storage);
        txt_current_path = findViewById(R.id.txt_current_path);
        ListView folder_list = findViewById(R.id.folder_list);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        folder_list.setAdapter(adapter);
        folder_list.setOnItemClickListener(this);
        findViewById(R.id.btn_choose).setOnClickListener(this);
        // The extra "directory" is required, because new File throws on a null path.
        showFolder(new File(getIntent().getStringExtra("directory")));
    }

    private void showFolder(File folder) {
        current = folder;
        txt_current_path.setText(folder.getAbsolutePath());
        folders.clear();
        adapter.clear();
        // A root folder has no parent, so no ".." entry appears there.
        if (folder.getParentFile() != null) {
            folders.add(folder.getParentFile());
            adapter.add("..");
        }
        // listFiles gives null for an unreadable folder. The list then holds only "..", if it is
        // present.
        File[] children = folder.listFiles();
        if (children != null) {
            // Files sort by path, and all of them share this parent, so sub-folders show in name
            // order. Plain files are skipped below.
            Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory()) {
                    folders.add(child);
                    adapter.add(child.getName());
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Whenever ".." is shown, position 0 is the parent, because showFolder adds it first.
        showFolder(folders.get(position));
    }

    @Override
    public void onClick(View v) {
        setResult(RESULT_OK, new Intent().putExtra("path", current.getAbsolutePath()));
        finish();
    }
}
