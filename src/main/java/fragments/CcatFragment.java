/*
 * Builds a plain list of the category labels from BlockDisplayUtils.numberTypes, one row per type
 * in that list's order; the page has no button, since it keeps the base class's null style.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdalio.headuckblocker.dev.R;

import app.block.BlockDisplayUtils;

/**
 * Page 2 of the main screen: the junk-call categories of the junk-number list.
 */
public class CcatFragment extends FabFragment {

    public static CcatFragment newInstance(int sectionNumber) {
        return new CcatFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_page_list, container, false);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        // Runs before the loop reads numberTypes; each type's label becomes one row.
        BlockDisplayUtils.ensureCategories();
        for (BlockDisplayUtils.NumberType type : BlockDisplayUtils.numberTypes) {
            adapter.add(type.label);
        }
        listView.setAdapter(adapter);
        return listView;
    }
}
