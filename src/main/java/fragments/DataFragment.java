package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdalio.headuckblocker.dev.R;

/**
 * Page 1 of the main screen: the user's own number lists. It is refreshed after an import into
 * them.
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
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_list, container, false);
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
        for (String name : getResources().getStringArray(R.array.array_userlist_names)) {
            adapter.add(name);
        }
    }
}
