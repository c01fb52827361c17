/*
 * Full-screen form for reporting a phone number. The number, timestamp, category, ccat and name
 * come from the launch extras. When the form is opened from recents and call-log permission is
 * granted, the newest call-log entry supplies the number and timestamp instead. The header shows
 * the number with its date, or a prompt with any error. When editing is allowed, tapping it opens
 * PhonePickerActivity, and the pick returns through onActivityResult. The floating button stamps
 * the SubmitFragment's record and shows an undo snackbar; only a dismissal without undo sends the
 * report, uploads the category record if one was built, and closes the form.
 */
package com.obdalio.headuckblocker.view;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalio.headuckblocker.ObdaLioApplication;
import com.obdalio.headuckblocker.dev.R;

import app.data.DataStore;

import importer.CallLogContract;

import logging.Logger;
import logging.LoggerFactory;

import app.core.Record;

import com.obdalio.headuckblocker.BaseActivity;
import com.obdalio.headuckblocker.ReportSender;
import ui.SubmitFragment;

import app.block.BlockDisplayUtils;
import app.block.PermissionUtil;
import util.ReportHelper;

public class ReportSubmitActivity extends BaseActivity implements View.OnClickListener {
    public static final Logger logger = LoggerFactory.getLogger("ReportActivity");

    public Toolbar toolbar;

    public TextView phoneNumberView;

    public ImageView editPhoneButton;

    public TextView timeOrErrorText;

    public FloatingActionButton submitButton;

    public Typeface phoneTypeface;

    public View mainContent;

    /**
     * From the extras. It enables the picker and, together with call-log permission, lets the form
     * open without a number.
     */
    public boolean allowEdit = false;

    public String phoneNumber;

    /**
     * Set from the extras, the call log or the picker; it may be null, and then the send time is
     * written as the record's ts.
     */
    public String timestamp;

    /**
     * Mirrors the menu checkbox; when false, submitting builds no category record. It is reset to
     * true on a fresh start and restored after recreation.
     */
    public boolean autoJunk = true;

    /**
     * Shown by updateHeader only while there is no number; picking a number clears it.
     */
    public String errorMessage;

    public SubmitFragment submitFragment;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_submit);
        mainContent = findViewById(R.id.report_main_content);

        Bundle bundle = getIntent().getExtras();
        String cat = null;
        String ccat = null;
        String name = null;
        boolean fromRecent = false;
        if (bundle != null) {
            allowEdit = bundle.getBoolean("extra_report_allow_edit");
            phoneNumber = bundle.getString("extra_report_phone_num");
            timestamp = bundle.getString("extra_report_ts");
            cat = bundle.getString("extra_report_cat");
            ccat = bundle.getString("extra_report_ccat");
            name = bundle.getString("extra_report_name");
            fromRecent = bundle.getBoolean("extra_report_from_recent", false);
        }
        errorMessage = null;
        // Checked even when the form is not opened from recents, because the finish test below
        // also uses it.
        boolean hasPermission = PermissionUtil.hasPermissions(ObdaLioApplication.getAppContext(),
                Manifest.permission.READ_CALL_LOG);
        if (fromRecent) {
            if (hasPermission) {
                ContentResolver contentResolver = ObdaLioApplication.getAppContext().getContentResolver();
                CallLogContract.QueryParams queryParams =
                        new CallLogContract.QueryParams(contentResolver);
                // The sort-order string both orders the rows newest first and limits them to one
                // row, so only the latest call is read.
                Cursor cursor = contentResolver.query(CallLogContract.CONTENT_URI, queryParams.projection,
                        queryParams.selection, null, "date DESC LIMIT 1");
                if (cursor != null && cursor.moveToNext()) {
                    int columnIndex = cursor.getColumnIndex(
                            CallLog.Calls.NUMBER);
                    // A missing column leaves the number and timestamp from the extras in place.
                    if (columnIndex >= 0) {
                        String number = cursor.getString(columnIndex);
                        // Treat two-character negative values as no number
                        if (number != null && number.length() == 2
                                && number.charAt(0) == '-') {
                            number = null;
                        }
                        columnIndex = cursor.getColumnIndex(
                                CallLog.Calls.DATE);
                        if (columnIndex >= 0) {
                            String ts = cursor.getString(columnIndex);
                            // Both values must be present to replace the extras; a number blanked
                            // by the check above therefore leaves the extras' number and
                            // timestamp.
                            if (number != null && ts != null) {
                                phoneNumber = number;
                                timestamp = ts;
                            }
                        }
                    }
                }
                // Closed whether or not a row was read.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Without a number the form closes unless editing is allowed and permission is granted.
        // For example, allowEdit true without permission finishes, while allowEdit true with
        // permission opens with the prompt.
        if ((!allowEdit || !hasPermission)
                && (phoneNumber == null || phoneNumber.length() == 0)) {

            finish();
        } else {
            toolbar = (Toolbar) findViewById(R.id.app_toolbar);
            final CollapsingToolbarLayout collapsingToolbar =
                    (CollapsingToolbarLayout) findViewById(R.id.report_collapsing_toolbar);

            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
            getSupportActionBar().setTitle(R.string.report_junk_title);

            collapsingToolbar.setTitleEnabled(false);

            submitButton = (FloatingActionButton) findViewById(R.id.submit_fab);
            submitButton.setOnClickListener(this);
            submitButton.setOnTouchListener(new PressResetTouchListener()); // Need to reset icon press state
            FragmentTransaction mFragmentTransaction;

            // On a fresh start only the extras that are present become fragment arguments, and
            // autoJunk starts checked.
            if (savedInstanceState == null) {
                Bundle submitBundle = new Bundle();
                if (cat != null) {
                    submitBundle.putString("arg_report_cat", cat);
                }
                if (ccat != null) {
                    submitBundle.putString("arg_report_ccat", ccat);
                }
                if (name != null) {
                    submitBundle.putString("arg_report_name", name);
                }
                submitFragment = new SubmitFragment();
                submitFragment.setArguments(submitBundle);

                mFragmentTransaction = getSupportFragmentManager().beginTransaction();
                mFragmentTransaction.add(R.id.submit_fragment_container,
                        submitFragment, null);
                mFragmentTransaction.commit();
                autoJunk = true;
            } else {
                // Saved values override whatever the extras and the call log gave, so a number
                // picked before recreation is kept.
                phoneNumber = savedInstanceState.getString("phonenum");
                timestamp = savedInstanceState.getString("ts");
                errorMessage = savedInstanceState.getString("errorMsg");
                submitFragment = (SubmitFragment) getSupportFragmentManager().getFragment(savedInstanceState,
                        "submitFragment");
                autoJunk = savedInstanceState.getBoolean("autoJunk");
            }

            phoneNumberView = (TextView) findViewById(R.id.report_phone_num);
            // The layout's own typeface, put back by updateHeader whenever the prompt replaces a
            // number.
            phoneTypeface = phoneNumberView.getTypeface();
            timeOrErrorText = (TextView) findViewById(R.id.report_text_time_or_error);
            editPhoneButton = (ImageView) findViewById(R.id.edit_phone_button);
            if (allowEdit) {
                View.OnClickListener changePhone = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ReportSubmitActivity.this,
                                PhonePickerActivity.class);
                        // Request code 1 is the only one onActivityResult handles.
                        ReportSubmitActivity.this.startActivityForResult(intent, 1);
                    }
                };
                phoneNumberView.setOnClickListener(changePhone);
                editPhoneButton.setOnClickListener(changePhone);
                editPhoneButton.setVisibility(View.VISIBLE);
            } else {
                editPhoneButton.setVisibility(View.GONE);
            }

            updateHeader();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a RESULT_OK from the picker is handled; a cancel leaves the number, timestamp and
        // error as they were.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String number = intent.getStringExtra("extra_report_phone_num");
                String snackText = null;
                // A returned number replaces the number and timestamp, which may become null, and
                // clears the error. A known name only adds a snackbar notice. A null number keeps
                // the old one and shows a different notice.
                if (number != null) {
                    phoneNumber = number;
                    String knownName = intent.getStringExtra("extra_report_name");
                    if (knownName != null) {
                        snackText = getResources().getString(R.string.text_snack_known_phone);
                    }
                    timestamp = intent.getStringExtra("extra_report_ts");
                    errorMessage = null;
                    updateHeader();
                } else {
                    snackText = getResources().getString(R.string.text_snack_null_phone);
                }
                if (snackText != null) {
                    Snackbar.make(mainContent, snackText, Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.submit, menu);
        MenuItem item = menu.findItem(R.id.action_submit_auto_add);
        // Reflects the current autoJunk, including a value restored from the saved state.
        item.setChecked(autoJunk);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_submit_auto_add:
                // The item's check state is flipped here by hand, and the new value is copied into
                // autoJunk.
                if (item.isChecked()) {
                    item.setChecked(false);
                    autoJunk = false;
                } else {
                    item.setChecked(true);
                    autoJunk = true;
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("autoJunk", autoJunk);
        outState.putString("phonenum", phoneNumber);
        outState.putString("ts", timestamp);
        outState.putString("errorMsg", errorMessage);
        getSupportFragmentManager().putFragment(outState, "submitFragment", submitFragment);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(final View view) {
        // Emulates a report button with child snack bar
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.submit_fragment_container);
        if (!(fragment instanceof SubmitFragment)) {
            return; // Safety check
        }
        SubmitFragment submitFragment = (SubmitFragment) fragment;
        final Record reportRecord = submitFragment.getRecord();

        // Cannot report if phone number null or empty.
        if (phoneNumber == null || phoneNumber.length() == 0) {
            errorMessage = getResources().getString(R.string.text_report_err_number);
            updateHeader();
            return;
        }

        if (reportRecord == null) {
            return;
        }

        // Disable report for now.
        view.setEnabled(false);
        // The current number always overwrites the record's pn, including one picked after launch.
        reportRecord.buffer.put("pn", phoneNumber, true);

        String reportTsString;
        // reportTsString is always the send time and keys the built records and the submit. The
        // record's ts prefers the stored timestamp: with a stored "1000" the record keeps "1000"
        // while reportTsString holds the current milliseconds.
        reportTsString = String.valueOf(System.currentTimeMillis());
        if (timestamp != null) {
            reportRecord.buffer.put("ts", timestamp, true);
        } else {
            reportRecord.buffer.put("ts", reportTsString, true);
        }

        // Build the record and finalize later
        final String finalReportTsString = reportTsString;
        final Record reportRecordFinal = ReportHelper.buildRecord(reportRecord, finalReportTsString);

        // Built only when autoJunk is on and isValidCategory accepts the chosen category;
        // otherwise it is null and only the report goes out.
        final Record categoryRecord =
                autoJunk && SubmitFragment.isValidCategory(
                        reportRecord.buffer.getString("cat")) ?
                        ReportHelper.buildCategoryRecord(reportRecord, finalReportTsString) : null;

        // No further action unless user clicks undo on snack bar
        Snackbar snackbar = Snackbar.make(mainContent, R.string.text_snack_report, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.text_snack_undo, new NoOpClickListener());
        snackbar.addCallback(new Snackbar.Callback() {
            // Belong to this snackbar only. actionClicked records an undo so that no later
            // dismissal submits.
            boolean dismissHandled = false;
            boolean actionClicked = false;

            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                switch (event) {
                    // Undo drops the records built for this press; the next press builds new ones
                    // from the fragment.
                    case DISMISS_EVENT_ACTION:
                        actionClicked = true;
                        view.setEnabled(true); // Re-enable button on undo
                        break;
                    default:
                        if (!dismissHandled && !actionClicked) {
                            // We handle dismiss ONCE
                            // If user dismiss without clicking undo, finalize the report and category
                            dismissHandled = true;
                            // Sent with the send time as its key; the category upload follows only
                            // if a record was built, and then the form closes.
                            ReportSender.submitReport(finalReportTsString, reportRecordFinal, true);
                            if (categoryRecord != null) {
                                DataStore.upload(categoryRecord);
                            }
                            ReportSubmitActivity.this.finish();
                        }
                }
            }
        });

        snackbar.show();
    }

    /**
     * With a number, the header shows it with its date text. Without one (null or empty), it shows
     * the prompt and the error if any. Colors are set only for the text actually shown.
     */
    public final void updateHeader() {
        // formatDate receives the current time and the stored timestamp, which may be null.
        if (phoneNumber != null && phoneNumber.length() > 0) {
            phoneNumberView.setText(phoneNumber);
            phoneNumberView.setTypeface(ObdaLioApplication.getNumberTypeface());
            phoneNumberView.setTextColor(ContextCompat.getColor(this, R.color.submit_header_text_color));
            timeOrErrorText.setText(BlockDisplayUtils.formatDate(System.currentTimeMillis(), timestamp));
            timeOrErrorText.setTextColor(ContextCompat.getColor(this,
                    R.color.submit_header_secondary_text_color));
        } else {
            phoneNumberView.setText(R.string.text_phonenum_prompt);
            phoneNumberView.setTypeface(phoneTypeface);
            phoneNumberView.setTextColor(ContextCompat.getColor(this,
                    R.color.submit_header_prompt_color));
            // With no error the text is cleared but its color is left unchanged.
            if (errorMessage == null) {
                timeOrErrorText.setText("");
            } else {
                timeOrErrorText.setText(errorMessage);
                timeOrErrorText.setTextColor(ContextCompat.getColor(this,
                        R.color.submit_header_error_color));
            }

        }
    }
}
