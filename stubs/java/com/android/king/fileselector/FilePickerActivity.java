/*
 * Stand-in for the com.android.king.fileselector file picker library, which is not served: lists
 * the files in the root folder (views built in code) and returns the chosen ones, RESULT_OK, in
 * the string-list extra "file_path_list" as "file://" + path. With isMultiple a Done button
 * returns every checked file, otherwise a tap returns the tapped one.
 */
package com.android.king.fileselector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FilePickerActivity extends Activity {
    static final String EXTRA_ROOT = "file_root";
    static final String EXTRA_MULTIPLE = "is_multiple";

    private final ArrayList<File> files = new ArrayList<>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File[] list = new File(getIntent().getStringExtra(EXTRA_ROOT)).listFiles();
        if (list != null) {
            Arrays.sort(list);
            for (File file : list) {
                if (file.isFile()) {
                    files.add(file);
                }
            }
        }
        ArrayList<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }
        boolean multiple = getIntent().getBooleanExtra(EXTRA_MULTIPLE, false);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, multiple ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_1, names));
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        if (multiple) {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            Button done = new Button(this);
            done.setText(android.R.string.ok);
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArrayList<String> paths = new ArrayList<>();
                    SparseBooleanArray checked = listView.getCheckedItemPositions();
                    for (int i = 0; i < files.size(); i++) {
                        if (checked.get(i)) {
                            paths.add("file://" + files.get(i).getAbsolutePath());
                        }
                    }
                    finishWith(paths);
                }
            });
            layout.addView(done);
        } else {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ArrayList<String> paths = new ArrayList<>();
                    paths.add("file://" + files.get(position).getAbsolutePath());
                    finishWith(paths);
                }
            });
        }
        setContentView(layout);
    }

    private void finishWith(ArrayList<String> paths) {
        setResult(RESULT_OK, new Intent().putStringArrayListExtra("file_path_list", paths));
        finish();
    }
}
