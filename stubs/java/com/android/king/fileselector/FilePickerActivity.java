/*
 * Stand-in for the com.android.king.fileselector file picker library, which is not served: lists
 * the files in the root folder (views built in code) and returns the chosen ones, RESULT_OK, in
 * the string-list extra "file_path_list" as "file://" + path: a tap returns the tapped one (the
 * app picks one file, so no multiple choice).
 */
package com.android.king.fileselector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FilePickerActivity extends Activity {
    static final String EXTRA_ROOT = "file_root";

    private final ArrayList<File> files = new ArrayList<>();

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
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<String> paths = new ArrayList<>();
                paths.add("file://" + files.get(position).getAbsolutePath());
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("file_path_list", paths));
                finish();
            }
        });
        setContentView(listView);
    }
}
