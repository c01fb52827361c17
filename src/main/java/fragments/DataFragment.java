/*
 * Ties the page to ImportDialogFragment through one callback, onConfirmed, whose request type says
 * which dialog finished: 2 is the import options, 1 the preview and 3 the export options. An
 * import goes from the picker result to dialog 2 with the file path, then to dialog 1 with the
 * chosen file and options, then to saveImport. The adapter is the shared state: refresh rebuilds
 * its rows from DataStore and does nothing before the view exists.
 */
package fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.devpaul.filepickerlibrary.FilePicker;
import com.obdalio.headuckblocker.dev.R;
import com.obdalio.headuckblocker.service.UserDbService;

import java.util.ArrayList;
import java.util.List;

import app.codec.ByteCodec;
import app.core.LmdbDatabase;
import app.core.Record;
import app.data.DataStore;
import app.dialogs.ImportDialogFragment;
import app.importer.ContactImportLoader;
import app.lmdb.LmdbTable;
import base.ServiceStarter;

/**
 * Page 1 of the main screen: the user's own number and name lists with the count of each. It is
 * refreshed after an import into them. Its button imports a file into the lists: the file picker,
 * then the import options and the preview, whose entries are written into their lists. The export
 * button under the lists opens the export options, which start the export of the lists chosen.
 */
public class DataFragment extends FabFragment implements ImportDialogFragment.ImportListener {
    /** Request code of the file picker. */
    public static final int REQUEST_IMPORT_FILE = 1;

    /**
     * Set in onCreateView and null until then, which refresh checks.
     */
    ArrayAdapter<String> adapter;

    public static DataFragment newInstance(int sectionNumber) {
        return new DataFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_page_list, container, false);
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        // Added as a footer so it sits below the list rows and scrolls with them.
        Button export = new Button(getContext());
        export.setText(R.string.dialog_export_option_header);
        export.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 3 is the export options; its result comes back in onConfirmed.
                ImportDialogFragment.newInstance(3, null, null, DataFragment.this).show(getFragmentManager(), "import");
            }
        });
        listView.addFooterView(export);
        listView.setAdapter(adapter);
        refresh();
        return listView;
    }

    /** Reads the lists again. */
    public void refresh() {
        if (adapter == null) {
            return;
        }
        // Cleared first so a repeated refresh replaces the rows instead of adding to them.
        adapter.clear();
        String[] names = getResources().getStringArray(R.array.array_userlist_names);
        List<LmdbDatabase> tables = DataStore.getInstance().phoneTables;
        // Names and tables are paired by index, so the string array's order must match
        // DataStore.phoneTables.
        for (int i = 0; i < names.length; i++) {
            LmdbTable table = tables.get(i).openStorage("DataPage", true, false);
            try {
                adapter.add(getString(R.string.data_list_count, names[i], table.getRecordCount()));
            } finally {
                // In finally so the table is released even if counting throws.
                table.finish(false);
            }
        }
    }

    @Override
    public FabStyle getFabStyle() {
        return new FabStyle(ContextCompat.getColor(getContext(), R.color.fab_import), R.drawable.fab_import);
    }

    @Override
    public void onFabClick(FabHost host) {
        startActivityForResult(new Intent(getActivity(), FilePicker.class), REQUEST_IMPORT_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the picker's own request, with success and an intent, goes on; a cancel shows
        // nothing.
        if (requestCode == REQUEST_IMPORT_FILE && resultCode == Activity.RESULT_OK && data != null) {
            String path = data.getStringExtra("fileExtraPath");
            if (path != null) {
                // Type 2 opens the import options for the picked path.
                ImportDialogFragment.newInstance(2, new String[]{path}, null, this).show(getFragmentManager(), "import");
            }
        }
    }

    @Override
    public void onConfirmed(Object result, int reqType) {
        if (reqType == 2) {
            // the options lead to the preview of the file
            Bundle options = (Bundle) result;
            // The preview reads the file named in res_filename and gets the whole options bundle.
            ImportDialogFragment.newInstance(1, new String[]{options.getString("res_filename")}, options, this)
                    .show(getFragmentManager(), "import");
        } else if (reqType == 1) {
            saveImport((ContactImportLoader.ImportResult) result);
        } else if (reqType == 3) {
            Intent intent = new Intent(getActivity(), UserDbService.class);
            intent.setAction("com.obdalio.headuckblocker.ACTION_EXPORT_USERDB");
            // res_export_dbnums is handed to the service unchanged, under dbNums.
            intent.putExtra("dbNums", ((Bundle) result).getInt("res_export_dbnums"));
            intent.putExtra("file", getString(R.string.export_file_name));
            ServiceStarter.startService(getActivity(), intent);
        }
    }

    @Override
    public void onCancelled() {
    }

    /**
     * Writes the entries of each list of the preview into its user database (0 black, 1 white,
     * 2 allowed numbers, 3 names), keyed by the database's key field, and has the service take
     * each changed list up.
     */
    public void saveImport(ContactImportLoader.ImportResult result) {
        for (int i = 0; i < result.buckets.length; i++) {
            ArrayList<Record> drafts = result.buckets[i].drafts;
            LmdbDatabase db = DataStore.getDatabase(i);
            // A bucket with no entries, or an index with no database, is skipped, so no service is
            // started for it.
            if (drafts.isEmpty() || db == null) {
                continue;
            }
            LmdbTable table = db.openStorage("ImportUserDb", false, false);
            try {
                for (Record draft : drafts) {
                    // The key is the UTF-8 bytes of the record's own primary field, so entries
                    // with equal values share one key.
                    table.write(draft, ByteCodec.toUtf8Bytes(draft.buffer.getString(db.getPrimaryField())));
                }
            } finally {
                // Closed in finally so a failing write does not leave the table open.
                table.closeTable(false);
            }
            Intent intent = new Intent(getActivity(), UserDbService.class);
            if (i == 3) {
                // the names have no pattern: the trie takes them in
                intent.setAction("com.obdalio.headuckblocker.ACTION_EXPORT_TRIE");
                intent.putExtra("rebuild", true);
            } else {
                intent.setAction("com.obdalio.headuckblocker.ACTION_PROCESS_USERDB");
                // The service is told which list changed by its index.
                intent.putExtra("dbNum", i);
            }
            ServiceStarter.startService(getActivity(), intent);
        }
        // Runs once after all lists are written, so the counts show the import.
        refresh();
    }
}
