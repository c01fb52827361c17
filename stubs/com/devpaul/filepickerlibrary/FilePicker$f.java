/*
 * Stand-in for the file-picker library's row-selection listener (see FilePicker.java): it tells
 * the app's FileListAdapter which picker the rows belong to.
 */
package com.devpaul.filepickerlibrary;

import app.filepicker.FileListAdapter;

public class FilePicker$f extends FileListAdapter.FileSelectionListener {
    public final FilePicker this$0;

    public FilePicker$f(FilePicker picker) {
        this$0 = picker;
    }
}
