/*
 * Runs three import and export steps in one dialog fragment, chosen by the "reqtype" argument set
 * in newInstance: 1 previews the lists read from a file, 2 asks for import options, and 3 asks
 * which lists to export. onCreateView inflates the layout for the step and wires its buttons. Each
 * step passes its outcome to the ImportListener found in onAttach: an ImportResult for step 1, and
 * a Bundle of choices for steps 2 and 3. For step 1, onStart starts a ContactImportLoader under id
 * 5, and onLoadFinished fills four list sections and enables the confirm button. Cancelling step 1
 * with its button, or any step with Back, destroys that loader before reporting onCancelled.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TabStopSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obdalio.headuckblocker.dev.R;

import fr.ganfra.materialspinner.MaterialSpinner;

import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.AppCompatDialogFragment;

import app.importer.ContactImportLoader;

public final class ImportDialogFragment extends AppCompatDialogFragment implements MaterialSpinner.OnTouchDownListener, AdapterView.OnItemSelectedListener, LoaderManager.LoaderCallbacks<ContactImportLoader.ImportResult> {
    public static final logging.Logger LOG = logging.LoggerFactory.getLogger("DialogImportPreview");

    /**
     * Set in onAttach, preferring the target fragment over the host activity, and cleared in
     * onDetach. Every button handler and onCancel call it.
     */
    public ImportListener listener;

    /**
     * Only the step-1 layout sets these eight views. onLoadFinished writes into them, so a load
     * must never finish for a dialog whose view was built for another step.
     */
    public TextView whitelistTitle;
    public TextView whitelistText;
    public TextView blacklistTitle;
    public TextView blacklistText;
    public TextView junkWhitelistTitle;
    public TextView junkWhitelistText;
    public TextView junkNameWhitelistTitle;
    public TextView junkNameWhitelistText;

    /**
     * emptyText sits in progressContainer and first shows the loading message, then any load
     * error. A successful load hides the whole container.
     */
    public TextView emptyText;
    public LinearLayout progressContainer;
    public ContentLoadingProgressBar progressBar;
    /**
     * Every step that wires buttons sets both of these. In step 1 they stay null when the file
     * name is missing.
     */
    public Button positiveButton;
    public Button negativeButton;

    /**
     * Holds the loader's result only after an error-free, non-empty load. Step 1's confirm button
     * hands this object to the listener.
     */
    public ContactImportLoader.ImportResult importResult;

    @Override
    public final View onCreateView(final LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
        // params carries the file name as its only element for steps 1 and 2. Step 3 does not read
        // it.
        final int reqType = getArguments().getInt("reqtype");
        final String[] params = getArguments().getStringArray("params");
        final View contentView;

        switch (reqType) {
            case 1:
                contentView = aInflater.inflate(R.layout.dialog_import_preview, aContainer, false);

                whitelistTitle = (TextView) contentView.findViewById(R.id.dialog_import_text_whitelist_title);
                whitelistText = (TextView) contentView.findViewById(R.id.dialog_import_text_whitelist);
                blacklistTitle = (TextView) contentView.findViewById(R.id.dialog_import_text_blacklist_title);
                blacklistText = (TextView) contentView.findViewById(R.id.dialog_import_text_blacklist);
                junkWhitelistTitle = (TextView) contentView.findViewById(R.id.dialog_import_text_junkwhitelist_title);
                junkWhitelistText = (TextView) contentView.findViewById(R.id.dialog_import_text_junkwhitelist);
                junkNameWhitelistTitle = (TextView) contentView.findViewById(R.id.dialog_import_text_junknamewhitelist_title);
                junkNameWhitelistText = (TextView) contentView.findViewById(R.id.dialog_import_text_junknamewhitelist);

                progressContainer = (LinearLayout) contentView.findViewById(R.id.dialog_import_progress);
                progressBar = (ContentLoadingProgressBar) contentView.findViewById(R.id.dialog_import_progress_bar);
                emptyText = (TextView) contentView.findViewById(R.id.dialog_import_empty_text);

                // Without exactly one file name, the preview keeps its layout but gets no file
                // name, buttons, title or loading message. The loader still starts in onStart,
                // because that check looks only at the request type.
                if (params != null && params.length == 1) {
                    final String fileName = params[0];

                    final TextView fileNameText = (TextView) contentView.findViewById(R.id.dialog_import_filename);
                    fileNameText.setText(fileName);

                    // Buttons
                    positiveButton = (Button) contentView.findViewById(R.id.positive_button);
                    positiveButton.setVisibility(View.VISIBLE);
                    positiveButton.setText(R.string.confirmImport);
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            // Go to next step
                            dismiss();
                            // importResult is only assigned in onLoadFinished() on a successful load. The
                            // button stays disabled until then, so this never sends a result from
                            // a failed load.
                            listener.onConfirmed(importResult, reqType);
                        }
                    });
                    // Enabled only by onLoadFinished() after a non-empty, error-free result.
                    positiveButton.setEnabled(false);

                    negativeButton = (Button) contentView.findViewById(R.id.negative_button);
                    negativeButton.setVisibility(View.VISIBLE);
                    negativeButton.setText(R.string.cancel);
                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            // Cancel
                            resetLoaders();
                            dismiss();
                            listener.onCancelled();
                        }
                    });

                    getDialog().setTitle(R.string.dialog_import_header);

                    // Outside taps are ignored, so the user leaves through the buttons or Back.
                    // Back reaches onCancel, which also reports onCancelled.
                    getDialog().setCanceledOnTouchOutside(false);

                    progressContainer.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    // Show the progress bar after a short delay
                    progressBar.show();
                    // This message stays in place until onLoadFinished replaces it with an error
                    // or hides the container.
                    emptyText.setText(R.string.dialog_import_text_loading);
                }
                break;

            case 2:
                contentView = aInflater.inflate(R.layout.dialog_import_options, aContainer, false);

                // With a missing or extra file name, the options layout is returned with no
                // buttons wired and no title.
                if (params == null || params.length != 1) {
                    break;
                }
                // Filename
                final String fileName = params[0];
                final TextView fileNameText = (TextView) contentView.findViewById(R.id.dialog_import_option_text);
                // The file name is put into the format string from resources, so the text depends
                // on that string's placeholder.
                fileNameText.setText(String.format(getResources().getString(R.string.dialog_import_option_text), fileName));
                // Roaming Spinner
                MaterialSpinner materialSpinner = (MaterialSpinner) contentView.findViewById(R.id.dialog_import_option_spinner_roam);
                materialSpinner.setOnItemSelectedListener(this);
                materialSpinner.setOnTouchDownListener(this);
                // The spinner's entries come from a string array. Their positions are turned into
                // roam values only when Next is pressed, not when an item is selected.
                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item_layout_small,
                        getResources().getStringArray(R.array.array_userlist_roam));
                adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                materialSpinner.setAdapter(adapter);
                // Buttons
                positiveButton = (Button) contentView.findViewById(R.id.positive_button);
                positiveButton.setVisibility(View.VISIBLE);
                positiveButton.setText(R.string.next);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // Go to next step
                        final Bundle argBundle = new Bundle();

                        // The views are looked up at click time, so the stored values are whatever
                        // the checkboxes, radio group and spinner show when Next is pressed.
                        final CheckBox blackListCheckbox = (CheckBox) contentView.findViewById(R.id.dialog_import_option_checkbox_annotate);
                        boolean annotateChecked = blackListCheckbox.isChecked();

                        final CheckBox excludeCheckbox = (CheckBox) contentView.findViewById(R.id.dialog_import_option_checkbox_exclude);
                        boolean excludeChecked = excludeCheckbox.isChecked();

                        final MaterialSpinner spinner = (MaterialSpinner) contentView.findViewById(R.id.dialog_import_option_spinner_roam);
                        final RadioGroup rg = (RadioGroup) contentView.findViewById(R.id.dialog_import_option_radio_group);
                        // res_black_list is true only when the black radio button is checked. Any
                        // other button, or none at all, gives false.
                        if (rg.getCheckedRadioButtonId() == R.id.dialog_import_option_radio_black) {
                            argBundle.putBoolean("res_black_list", true);
                        } else {
                            argBundle.putBoolean("res_black_list", false);
                        }

                        // Spinner positions 1 and 2 map to roam options 2 and 1
                        int roamOption;
                        switch (spinner.getSelectedItemPosition()) {
                            case 2:
                                roamOption = 1;
                                break;
                            case 1:
                                roamOption = 2;
                                break;
                            default:
                                roamOption = 0;
                                break;
                        }

                        // The listener gets five keys as step 2's result: the list choice, the
                        // roam option, the two checkbox flags and the file name from the
                        // arguments.
                        argBundle.putInt("res_roam", roamOption);
                        argBundle.putBoolean("res_exclude", excludeChecked);
                        argBundle.putBoolean("res_annotate", annotateChecked);
                        argBundle.putString("res_filename", fileName);

                        dismiss();
                        listener.onConfirmed(argBundle, reqType);
                    }
                });

                negativeButton = (Button) contentView.findViewById(R.id.negative_button);
                negativeButton.setVisibility(View.VISIBLE);
                negativeButton.setText(R.string.cancel);
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // Cancel
                        dismiss();
                        listener.onCancelled();
                    }
                });

                getDialog().setTitle(R.string.dialog_import_option_header);

                getDialog().setCanceledOnTouchOutside(false);
                break;

            case 3:
                // Export needs no file name, so this step ignores params and always wires its
                // buttons.
                contentView = aInflater.inflate(R.layout.dialog_export_options, aContainer, false);

                // Buttons
                positiveButton = (Button) contentView.findViewById(R.id.positive_button);
                positiveButton.setVisibility(View.VISIBLE);
                positiveButton.setText(R.string.next);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // Go to next step
                        final Bundle argBundle = new Bundle();

                        final CheckBox blackListCheckbox = (CheckBox) contentView.findViewById(R.id.dialog_export_option_checkbox_black_list);
                        final CheckBox whiteListCheckbox = (CheckBox) contentView.findViewById(R.id.dialog_export_option_checkbox_white_list);
                        final CheckBox junkWhiteListCheckbox = (CheckBox) contentView.findViewById(R.id.dialog_export_option_checkbox_junkwhite_list);
                        final CheckBox junkNameWhiteListCheckbox = (CheckBox) contentView.findViewById(R.id.dialog_export_option_checkbox_junknamewhite_list);

                        // Each checked list sets its own bit: blacklist 1, whitelist 2, junk
                        // whitelist 4, junk name whitelist 8. For example, ticking blacklist and
                        // junk whitelist gives 1 | 4 = 5, and ticking nothing gives 0.
                        int exportDbNums = 0;
                        if (blackListCheckbox.isChecked()) exportDbNums |= 0x1;
                        if (whiteListCheckbox.isChecked()) exportDbNums |= 0x2;
                        if (junkWhiteListCheckbox.isChecked()) exportDbNums |= 0x4;
                        if (junkNameWhiteListCheckbox.isChecked()) exportDbNums |= 0x8;
                        argBundle.putInt("res_export_dbnums", exportDbNums);

                        dismiss();
                        listener.onConfirmed(argBundle, reqType);
                    }
                });

                negativeButton = (Button) contentView.findViewById(R.id.negative_button);
                negativeButton.setVisibility(View.VISIBLE);
                negativeButton.setText(R.string.cancel);
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // Cancel
                        dismiss();
                        listener.onCancelled();
                    }
                });

                getDialog().setTitle(R.string.dialog_export_option_header);

                getDialog().setCanceledOnTouchOutside(false);
                break;

            default:
                // An unknown type returns no view, so the dialog shows no content and no buttons.
                // Only Back can close it.
                contentView = null;
                break;
        }

        return contentView;
    }

    @Override
    public final void onLoaderReset(Loader<ContactImportLoader.ImportResult> aLoader) {
    }

    @Override
    public final void onItemSelected(AdapterView<?> aAdapterView, View aView, int aPosition, long aId) {
    }

    @Override
    public final void onNothingSelected(AdapterView<?> aAdapterView) {
    }

    @Override
    public final void onDetach() {
        // Dropping the listener here stops a detached fragment from keeping its former host alive.
        listener = null;
        super.onDetach();
    }

    @Override
    public final void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        // The style has to be set before the dialog is created, and onCreate runs before that.
        setStyle(STYLE_NORMAL, R.style.AlertDialogAppCompatBaseStyle);
    }

    @Override
    public final void onStart() {
        super.onStart();

        final Dialog thisDialog = getDialog();
        // getDialog() is null when the fragment is not shown as a dialog. In that case both the
        // window sizing and the loader start are skipped.
        if (thisDialog == null) return;
        // The window sizes itself to the inflated layout, not to the theme's default dialog width.
        thisDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final Bundle arg = getArguments();
        // Only the preview step loads data. Id 5 is the one onCreateLoader() handles and resetLoaders() drops.
        // The loader receives the "argBundle" given to newInstance().
        if (arg.getInt("reqtype") == 1) {
            // initLoader keeps any existing loader with this id. After a configuration change it
            // delivers the result it already has to this new fragment, without loading again.
            getLoaderManager().initLoader(5, arg.getBundle("argBundle"), this);
        }
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Runs for Back in any step. Destroying id 5 when no such loader exists does nothing, so
        // steps 2 and 3 are unaffected.
        resetLoaders();

        listener.onCancelled();
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Instantiate the ImportListener parent interface so we can send events to the host
            listener = (ImportListener) getTargetFragment();
            if (listener == null) {
                listener = (ImportListener) context;
            }
        } catch (ClassCastException e) {
            // The context/fragment doesn't implement the interface.  Throw exception.
            throw new ClassCastException("Fragment / activity must implement AlertDialogListenerInterface");
        }
    }

    public static ImportDialogFragment newInstance(int aReqType, String[] aParams, Bundle aArgBundle, Fragment aTargetFragment) {
        ImportDialogFragment dialog = new ImportDialogFragment();
        final Bundle arg = new Bundle();
        // The request type also becomes the target fragment's request code. argBundle is kept only
        // so onStart can pass it to the loader.
        arg.putInt("reqtype", aReqType);
        arg.putStringArray("params", aParams);
        arg.putBundle("argBundle", aArgBundle);

        dialog.setArguments(arg);
        if (aTargetFragment != null) {
            dialog.setTargetFragment(aTargetFragment, aReqType);
        }
        return dialog;
    }

    public interface ImportListener {
        void onConfirmed(Object aResult, int aReqType);
        void onCancelled();
    }

    /**
     * Drops loader id 5, whether it is active or inactive.
     */
    public final void resetLoaders() {
        // Once the loader is destroyed, its result is no longer delivered to onLoadFinished.
        getLoaderManager().destroyLoader(5);
    }

    // implementation of LoaderManager.LoaderCallbacks<>
    @Override
    public final Loader<ContactImportLoader.ImportResult> onCreateLoader(int aId, Bundle aArgs) {
        Loader<ContactImportLoader.ImportResult> l = null;

        // Only id 5 builds a loader, and it receives the argBundle that onStart passed in. Any
        // other id returns null.
        switch (aId) {
            case 5:
                l = new ContactImportLoader(getActivity(), aArgs);
                break;

            default:
                break;
        }
        return l;
    }

    @Override
    public final void onLoadFinished(Loader<ContactImportLoader.ImportResult> aLoader, ContactImportLoader.ImportResult result) {
        // A negative result code means an error. Zero or more means the file was read, and the
        // four buckets hold text ready to display.
        final int checkRet = result.resultCode;
        final int errorCode;

        progressBar.hide();

        if(checkRet < 0) {
            // The order of the cases does not change matching. -3 still gets the file-size message
            // even though it comes after default. -1 and -4 share the I/O message, and any other
            // negative, such as -7, gets the general message.
            switch (checkRet) {
                case -5:
                    errorCode = R.string.import_error_format;
                    break;

                case -1:
                case -4:
                    errorCode = R.string.import_error_io;
                    break;

                case -2:
                default:
                    errorCode = R.string.import_error_general;
                    break;

                case -3:
                    errorCode = R.string.import_error_filesize;
                    break;
            }
        } else {
            // A read that produces no text in any bucket also counts as an error. Lengths 0, 0, 0
            // and 0 show the empty message, and the confirm button stays disabled.
            if (result.buckets[0].text.length() + result.buckets[1].text.length() + result.buckets[2].text.length() + result.buckets[3].text.length() == 0) {
                errorCode = R.string.import_error_empty;
            } else {
                errorCode = 0;
            }
        }

        // On error the progress area stays visible, with the error text in place of the loading
        // text, and importResult is not set.
        if (errorCode != 0) {
            emptyText.setText(errorCode);
        } else {
            progressContainer.setVisibility(View.GONE);

            /* keep a copy */
            importResult = result;

            // 150 dp in pixels, used as the tab stop. At a screen density of 2.0 this is 300 px,
            // so text after a tab in each section starts 150 dp from the line start.
            final int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());

            // Whitelist result
            if (result.buckets[1].text.length() > 0) {
                SpannableStringBuilder stext = new SpannableStringBuilder(result.buckets[1].text);
                TabStopSpan tabSpan = new TabStopSpan.Standard(px);
                // The span covers the whole text, so every line in the section uses the same tab
                // stop.
                stext.setSpan(tabSpan, 0, stext.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                whitelistText.setText(stext);
                whitelistTitle.setVisibility(View.VISIBLE);
                whitelistText.setVisibility(View.VISIBLE);
            } else {
                whitelistTitle.setVisibility(View.GONE);
                whitelistText.setVisibility(View.GONE);
            }

            // Black List result
            if (result.buckets[0].text.length() > 0) {
                SpannableStringBuilder stext = new SpannableStringBuilder(result.buckets[0].text);
                TabStopSpan tabSpan = new TabStopSpan.Standard(px);
                stext.setSpan(tabSpan, 0, stext.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                blacklistText.setText(stext);
                blacklistTitle.setVisibility(View.VISIBLE);
                blacklistText.setVisibility(View.VISIBLE);
            } else {
                blacklistTitle.setVisibility(View.GONE);
                blacklistText.setVisibility(View.GONE);
            }

            // Junk Whitelist result
            if (result.buckets[2].text.length() > 0) {
                SpannableStringBuilder stext = new SpannableStringBuilder(result.buckets[2].text);
                TabStopSpan tabSpan = new TabStopSpan.Standard(px);
                stext.setSpan(tabSpan, 0, stext.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                junkWhitelistText.setText(stext);
                junkWhitelistTitle.setVisibility(View.VISIBLE);
                junkWhitelistText.setVisibility(View.VISIBLE);
            } else {
                junkWhitelistTitle.setVisibility(View.GONE);
                junkWhitelistText.setVisibility(View.GONE);
            }

            // Whitelist by name result
            if (result.buckets[3].text.length() > 0) {
                SpannableStringBuilder stext = new SpannableStringBuilder(result.buckets[3].text);
                TabStopSpan tabSpan = new TabStopSpan.Standard(px);
                stext.setSpan(tabSpan, 0, stext.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                junkNameWhitelistText.setText(stext);
                junkNameWhitelistTitle.setVisibility(View.VISIBLE);
                junkNameWhitelistText.setVisibility(View.VISIBLE);
            } else {
                junkNameWhitelistTitle.setVisibility(View.GONE);
                junkNameWhitelistText.setVisibility(View.GONE);
            }

            // Without a single file name the preview has no confirm button.
            if (positiveButton != null) {
                // Turned on only here, after the result has been stored, which is what the confirm
                // handler depends on.
                positiveButton.setEnabled(true);
            }
        }
    }

    @Override
    public final void onTouchDown() {
    }
}
