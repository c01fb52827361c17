/*
 * A support Fragment that turns on its options menu in onCreate and fills it from the subclass's
 * MenuConfig whenever the menu is built.
 */
package app.importer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.ui.MenuConfig;
import app.ui.MenuItemConfig;

/**
 * A page with its own options menu, built from getMenuConfig(): each item's menu resource is
 * added, shown in the action bar when visible is set and in the overflow otherwise.
 */
public abstract class BaseFragment extends Fragment {

    public abstract MenuConfig getMenuConfig();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuConfig cfg = getMenuConfig();
        // A null config or a null item array leaves the menu as it is.
        if (cfg != null && cfg.items != null) {
            for (MenuItemConfig item : cfg.items) {
                // Remembers where this resource's items start, so that only the items it adds get
                // this item's show-as-action setting. One resource may add several items.
                int first = menu.size();
                inflater.inflate(item.menuRes, menu);
                for (int i = first; i < menu.size(); i++) {
                    menu.getItem(i).setShowAsAction(item.visible ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
}
