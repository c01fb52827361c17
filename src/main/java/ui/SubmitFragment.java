/*
 * Inflates the report form and fills the category spinner from an entries array whose positions
 * map to a parallel values array. On first creation it applies the preselected category and name
 * from the arguments. getRecord later reads the spinner and name field back into a Record,
 * indexing report_cat_values by spinner position, so both arrays need the same order and length.
 */
package ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import app.core.Record;

import com.obdalio.headuckblocker.dev.R;

/**
 * The report form: a category and, unless compact, the caller's name. Arguments arg_report_cat
 * (preselected category), arg_report_ccat (the common category, passed on), arg_report_name and
 * arg_compact.
 */
public class SubmitFragment extends Fragment {

    public Spinner categorySpinner;
    public EditText nameEdit;

    /** A category that puts the number on the user's junk list: any but none and "not junk". */
    public static boolean isValidCategory(String cat) {
        // Example: null, "" and "0" are not valid; "3" is.
        return cat != null && cat.length() > 0 && !"0".equals(cat);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report_submit, container, false);
        categorySpinner = (Spinner) view.findViewById(R.id.report_category);
        nameEdit = (EditText) view.findViewById(R.id.report_name);
        categorySpinner.setAdapter(ArrayAdapter.createFromResource(getContext(),
                R.array.report_cat_entries, android.R.layout.simple_spinner_dropdown_item));
        Bundle args = getArguments();
        // Presets apply only on first creation; after a restore the views keep the user's choices.
        if (args != null && savedInstanceState == null) {
            String cat = args.getString("arg_report_cat");
            String[] values = getResources().getStringArray(R.array.report_cat_values);
            // A null category leaves the spinner at its default, as does a value not found in the
            // array.
            for (int i = 0; cat != null && i < values.length; i++) {
                if (values[i].equals(cat)) {
                    categorySpinner.setSelection(i);
                }
            }
            nameEdit.setText(args.getString("arg_report_name"));
        }
        // Checked on every creation, unlike the presets, so the name field stays hidden after a
        // restore.
        if (args != null && args.getBoolean("arg_compact")) {
            nameEdit.setVisibility(View.GONE);
        }
        return view;
    }

    /** @return the form as a record with cat, ccat and cn, or null while no category is chosen */
    public Record getRecord() {
        String cat = getResources().getStringArray(R.array.report_cat_values)[categorySpinner.getSelectedItemPosition()];
        // An empty value marks the placeholder entry, meaning no category is chosen yet.
        if (cat.length() == 0) {
            return null;
        }
        Record record = new Record();
        record.buffer.put("cat", cat, true);
        String ccat = getArguments() != null ? getArguments().getString("arg_report_ccat") : null;
        if (ccat != null) {
            record.buffer.put("ccat", ccat, true);
        }
        String name = nameEdit.getText().toString().trim();
        // A hidden field never adds a name, even if one was preset; a name that is only whitespace
        // is dropped after trim.
        if (nameEdit.getVisibility() == View.VISIBLE && name.length() > 0) {
            record.buffer.put("cn", name, true);
        }
        return record;
    }
}
