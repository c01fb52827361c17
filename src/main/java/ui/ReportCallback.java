/*
 * Snackbar callback holding the activity, button, report and optional category record needed to
 * finish a quick report after the undo window. The two flags make the store step run at most once
 * and never after undo.
 */
package ui;

import android.support.design.widget.Snackbar;
import android.view.View;

import app.core.Record;
import app.data.DataStore;

import com.obdalio.headuckblocker.ReportSender;
import com.obdalio.headuckblocker.view.QuickReportActivity;

/**
 * The quick report's undo snackbar. Undo (event 1) enables the button again and keeps the report
 * from being stored. Any other dismissal stores the report once, adds the category record if there
 * is one, and hides the sheet.
 */
public final class ReportCallback extends Snackbar.Callback {
    public final QuickReportActivity activity;
    public final View button;
    public final String ts;
    public final Record report;
    public final Record category;
    public boolean dismissHandled = false;
    public boolean actionClicked = false;

    public ReportCallback(QuickReportActivity activity, View button, String ts, Record report, Record category) {
        this.activity = activity;
        this.button = button;
        this.ts = ts;
        this.report = report;
        this.category = category;
    }

    @Override
    public void onDismissed(Snackbar snackbar, int event) {
        // Undo re-enables the button and sets actionClicked, so no later dismissal stores the
        // report.
        if (event == DISMISS_EVENT_ACTION) {
            actionClicked = true;
            button.setEnabled(true);
        } else if (!dismissHandled && !actionClicked) {
            dismissHandled = true;
            ReportSender.submitReport(ts, report, true);
            if (category != null) {
                DataStore.upload(category);
            }
            activity.bottomSheet.hide();
        }
    }
}
