package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdalio.headuckblocker.dev.R;

import java.util.List;

import app.core.LmdbDatabase;
import app.data.DataStore;
import app.lmdb.LmdbTable;

/**
 * Page 1 of the main screen: the user's own number and name lists with the count of each. It is
 * refreshed after an import into them.
 */
public class DataFragment extends FabFragment {
    ArrayAdapter<String> adapter;

    public static DataFragment newInstance(int sectionNumber) {
        DataFragment fragment = new DataFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_page_list, container, false);
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        refresh();
        return listView;
    }

    /** Reads the lists again. */
    public void refresh() {
        if (adapter == null) {
            return;
        }
        adapter.clear();
        String[] names = getResources().getStringArray(R.array.array_userlist_names);
        List<LmdbDatabase> tables = DataStore.getInstance().phoneTables;
        for (int i = 0; i < names.length; i++) {
            LmdbTable table = tables.get(i).openStorage("DataPage", true, false);
            try {
                adapter.add(getString(R.string.data_list_count, names[i], table.getRecordCount()));
            } finally {
                table.finish(false);
            }
        }
    }
}
