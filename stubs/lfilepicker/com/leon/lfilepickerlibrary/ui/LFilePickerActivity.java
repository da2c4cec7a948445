// Stand-in for LFilePicker's picker screen (the library is not served): lists the folders and matching files under
// external storage with the tree's ExtensionFilter and RemoteDaoBase, opens folders on tap, selects files (one, or up
// to the maximum in multi mode) and returns their paths as the "paths" extra. Back leaves a folder, then cancels.
package com.leon.lfilepickerlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.leon.lfilepickerlibrary.filter.ExtensionFilter;
import com.leon.lfilepickerlibrary.util.RemoteDaoBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LFilePickerActivity extends Activity {
    public static final String EXTRA_MULTI = "multi_mode";
    public static final String EXTRA_GREATER = "is_greater";
    public static final String EXTRA_FILTER = "file_filter";
    public static final String EXTRA_MAX_NUM = "max_num";
    public static final String EXTRA_FILE_SIZE = "file_size";

    private final List<File> files = new ArrayList<>();
    private final ArrayList<String> selected = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;
    private Button doneButton;
    private File root;
    private File current;
    private boolean multiMode;
    private boolean isGreater;
    private String[] filter;
    private int maxNum;
    private long fileSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        multiMode = intent.getBooleanExtra(EXTRA_MULTI, true);
        isGreater = intent.getBooleanExtra(EXTRA_GREATER, true);
        filter = intent.getStringArrayExtra(EXTRA_FILTER);
        maxNum = intent.getIntExtra(EXTRA_MAX_NUM, Integer.MAX_VALUE);
        fileSize = intent.getLongExtra(EXTRA_FILE_SIZE, 0);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(this);
        layout.addView(pathView);
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onFileClicked(files.get(position));
            }
        });
        layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        doneButton = new Button(this);
        doneButton.setText(android.R.string.ok);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithSelection();
            }
        });
        layout.addView(doneButton);
        setContentView(layout);

        root = Environment.getExternalStorageDirectory();
        show(root);
    }

    private void show(File dir) {
        current = dir;
        pathView.setText(dir.getAbsolutePath());
        files.clear();
        ExtensionFilter extensionFilter = new ExtensionFilter(filter);
        files.addAll(fileSize > 0
                ? RemoteDaoBase.filterBySize(dir.getAbsolutePath(), extensionFilter, isGreater, fileSize)
                : RemoteDaoBase.listFiles(dir.getAbsolutePath(), extensionFilter));
        refresh();
    }

    private void refresh() {
        adapter.clear();
        for (File f : files) {
            String mark = selected.contains(f.getAbsolutePath()) ? "[x] " : "";
            adapter.add(f.isDirectory() ? f.getName() + "/" : mark + f.getName() + "  " + RemoteDaoBase.formatSize(f.length()));
        }
        adapter.notifyDataSetChanged();
        doneButton.setEnabled(!selected.isEmpty());
    }

    private void onFileClicked(File file) {
        if (file.isDirectory()) {
            show(file);
            return;
        }
        String path = file.getAbsolutePath();
        if (!multiMode) {
            selected.clear();
            selected.add(path);
            finishWithSelection();
            return;
        }
        if (selected.contains(path)) {
            selected.remove(path);
        } else if (selected.size() < maxNum) {
            selected.add(path);
        }
        refresh();
    }

    private void finishWithSelection() {
        Intent data = new Intent();
        data.putStringArrayListExtra("paths", selected);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (current != null && !current.equals(root) && current.getParentFile() != null) {
            show(current.getParentFile());
        } else {
            super.onBackPressed();
        }
    }
}
