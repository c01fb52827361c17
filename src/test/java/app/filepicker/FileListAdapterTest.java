/*
 * Checks two things in FileListAdapter: how it filters the files it is given, and how it formats
 * the modified time of each row. Each test builds real files in a temporary folder and passes them
 * straight to the constructor. The directory test checks that a folder path with dotted names
 * still keeps its subfolders. The binding test creates a view holder, binds two positions to it in
 * turn, and reads its info text each time.
 */
package app.filepicker;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.widget.FrameLayout;

import java.io.File;

import app.filemode.FileDisplayMode;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileListAdapterTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void directoryModeKeepsDirectoriesUnderADottedPath() throws Exception {
        // Passing several names creates nested folders, so the listed directory sits under a path
        // segment that contains dots.
        File parent = dir.newFolder("Android", "data", "com.example.app");
        new File(parent, "backups").mkdir();
        new File(parent, "lists.vch").createNewFile();

        // In DIRECTORIES mode the plain file lists.vch is dropped, and only the backups folder is
        // left.
        FileListAdapter adapter = new FileListAdapter(context, parent.listFiles(), FileDisplayMode.DIRECTORIES, null);
        assertEquals(1, adapter.getItemCount());
        assertEquals("backups", adapter.files.get(0).getName());
    }

    @Test
    public void fileModifiedTodayShowsItsTimeAndAnOlderOneItsDate() throws Exception {
        File today = dir.newFile("today.vcf");
        File older = dir.newFile("older.vcf");
        // Three days back always lands on an earlier calendar day, so this file must show a date
        // rather than a time.
        older.setLastModified(System.currentTimeMillis() - 3 * DateUtils.DAY_IN_MILLIS);

        FileListAdapter adapter = new FileListAdapter(context, new File[]{today, older}, FileDisplayMode.ALL, null);
        // The FrameLayout only acts as a parent for inflation, and the same holder is reused for
        // both binds.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
        // The expected text comes from the same DateUtils call, so the check does not depend on
        // the device locale or clock format.
        assertEquals(DateUtils.formatDateTime(context, today.lastModified(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL),
                ((FileListAdapter.FileViewHolder) holder).infoText.getText().toString());
        adapter.onBindViewHolder(holder, 1);
        assertEquals(DateUtils.formatDateTime(context, older.lastModified(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL),
                ((FileListAdapter.FileViewHolder) holder).infoText.getText().toString());
    }
}
