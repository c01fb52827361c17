/*
 * Stand-in for com.devpaul.filepickerlibrary.FilePicker (a file-picker activity from a library that
 * no registry serves): it lists a directory (the external storage root to begin with) in a
 * RecyclerView through the app's FileListAdapter; a tapped directory is listed in turn, and a
 * tapped file ends the activity with RESULT_OK and its path in "fileExtraPath". Only the members
 * the app uses.
 */
package com.devpaul.filepickerlibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import app.filemode.FileDisplayMode;
import app.filepicker.FileListAdapter;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class FilePicker extends Activity {
    /** The directory listed. */
    public File currentDirectory;
    /** Its entries, in the order shown. */
    public File[] entries;
    /** The entry tapped last. */
    public File selectedFile;
    /** The result handed back. */
    public Intent resultIntent;

    public RecyclerView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        setContentView(list);
        currentDirectory = Environment.getExternalStorageDirectory();
        new ListDirectoryTask().execute(new File[]{currentDirectory});
    }

    /** Lists a directory off the main thread: directories first, then files, each by name. */
    public class ListDirectoryTask extends AsyncTask<File, Void, File[]> {
        @Override
        protected File[] doInBackground(File... dirs) {
            File[] files = dirs[0].listFiles();
            if (files == null) {
                files = new File[0];
            }
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            return files;
        }

        @Override
        protected void onPostExecute(File[] files) {
            entries = files;
            list.setAdapter(new FileListAdapter(FilePicker.this, files, FileDisplayMode.ALL, new RowListener(FilePicker.this)));
        }
    }

    /** The row-selection listener: it tells the app's FileListAdapter which picker the rows belong to. */
    public static class RowListener extends FileListAdapter.FileSelectionListener {
        public final FilePicker picker;

        public RowListener(FilePicker picker) {
            this.picker = picker;
        }
    }
}
