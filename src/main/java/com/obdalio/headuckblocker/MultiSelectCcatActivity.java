/*
 * Lets the user check several number categories in a list and returns the choice as a string in
 * the extra_multi_ccat result extra. The incoming string is decoded into list check states by
 * selectCcats. It is either "ALL" or "|"-separated category values, each looked up in
 * numberTypeIndex to find a list position. On back, encodeCheckedItems turns the checked item ids
 * into the same format, and the toolbar up arrow and the menu's select-all and select-none items
 * go through the same paths.
 */
package com.obdalio.headuckblocker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.obdalio.headuckblocker.dev.R;

import app.block.BlockDisplayUtils;
import logging.Logger;
import logging.LoggerFactory;

public class MultiSelectCcatActivity extends BaseActivity {

    static final Logger log = LoggerFactory.getLogger("MultiSelectCCat");

    /**
     * The rows come from BlockDisplayUtils.numberTypes, and each row's id is that type's priority,
     * so the checked-id list holds priorities.
     */
    public final class MultiSelectCcatAdapter extends BaseAdapter {
        Context context;

        public MultiSelectCcatAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return BlockDisplayUtils.numberTypes.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return BlockDisplayUtils.numberTypes.get(position).priority;
        }

        @Override
        public boolean hasStableIds() {
            // ListView keeps checked item ids only for adapters with stable ids, so
            // getCheckedItemIds depends on this returning true.
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            //no view holder pattern, a new view is inflated each time
            convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
            CheckedTextView checkedTextView = (CheckedTextView) convertView;
            checkedTextView.setText(BlockDisplayUtils.numberTypes.get(position).label);
            return convertView;
        }
    }

    private ListView listView;
    private MultiSelectCcatAdapter adapter;


    private String selectedCcats;

    /**
     * Every row is set, not only the matches, so earlier checks are cleared. For example, ""
     * splits into one empty item that is skipped, so all rows are unchecked. Unknown values are
     * ignored, and non-numeric ones are logged and skipped.
     */
    private void selectCcats(String selected) {
        boolean[] checks = new boolean[BlockDisplayUtils.numberTypes.size()];
        boolean hasAll = "ALL".equals(selected);
        if (!hasAll) {
            String[] items = selected.split("\\|");
            for (String item : items) {
                if (item.length() > 0) {
                    try {
                        Integer i = BlockDisplayUtils.numberTypeIndex.get(Integer.parseInt(item));
                        if (i != null) {
                            checks[i] = true;
                        }
                    } catch (NumberFormatException e) {
                        log.info("Exception in MultiselectionCCatAdapter", e);
                    }
                }

            }
        }

        for (int i = 0; i < checks.length; i++) {
            // A non-short-circuit OR of the two booleans: "ALL" checks every row whatever the
            // parsed items say.
            listView.setItemChecked(i, hasAll | checks[i]);
        }
    }

    private String encodeCheckedItems() {
        String strRt;
        StringBuilder buff = new StringBuilder();
        boolean first = true;
        long[] checkedItemIds = listView.getCheckedItemIds();

        // Having every row checked collapses to "ALL". Otherwise the ids are joined with "|": ids
        // 2, 5 and 9 give "2|5|9", and none gives "".
        if (checkedItemIds.length == BlockDisplayUtils.numberTypes.size()) {
            strRt = "ALL";
        } else {
            for (long i : checkedItemIds) {
                if (!first) {
                    buff.append("|");
                }
                first = false;
                buff.append(i);
            }

            strRt = buff.toString();
        }

        return strRt;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        String resultStr = encodeCheckedItems();
        intent.putExtra("extra_multi_ccat", resultStr);

        log.debug("MultiSelect Return: {}", resultStr);
        // The result must be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        setResult(RESULT_OK, intent);

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_ccat);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        getSupportActionBar().setTitle(R.string.multi_profile_junkcall_ccat_dialog_title);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        listView = (ListView) findViewById(R.id.multi_select_ccat_listview);

        BlockDisplayUtils.ensureCategories();
        adapter = new MultiSelectCcatAdapter(this);

        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setItemsCanFocus(false);
        listView.setAdapter(adapter);

        // Only the first creation reads the intent; after recreation the ListView restores its own
        // checked state, which would otherwise be overwritten. A missing extra is treated as "",
        // leaving every row unchecked.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            selectedCcats = intent.getStringExtra("extra_multi_ccat");
            if (selectedCcats == null) selectedCcats = "";
            log.debug("Got parameter {}", selectedCcats);
            selectCcats(selectedCcats);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ccat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_ccat_select_all) {
            selectCcats("ALL");
            return true;
        } else if (item.getItemId() == R.id.action_ccat_select_none) {
            selectCcats("");
            return true;
        }

        // Other menu items are left unhandled, so they reach the default handling.
        return false;
    }


    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
}
