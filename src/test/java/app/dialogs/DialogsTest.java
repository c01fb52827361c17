/*
 * Tests the share and tips dialogs by showing each one on a real fragment activity, pressing its
 * positive button, and then checking the result. The share test reads the chooser intent that the
 * activity started. The tips test looks for the tip text among the dialog's visible views. Both
 * tests idle the main looper after each action, so that queued fragment transactions and click
 * handlers run before the assertions.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdalio.headuckblocker.dev.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own fully
     * set-up activity and fragment manager.
     */
    FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    /**
     * Showing the dialog only queues a fragment transaction, so the looper is idled before
     * getDialog is read. The cast assumes the fragment builds an AlertDialog.
     */
    AlertDialog show(android.support.v4.app.DialogFragment dialog, String tag) {
        dialog.show(activity.getSupportFragmentManager(), tag);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) dialog.getDialog();
    }

    /**
     * Searches the view tree depth first. A TextView with the wanted text counts only if it is
     * actually shown. A hidden match does not stop the parent's loop from checking the remaining
     * children.
     */
    static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void shareSendsTheChosenMessageWithTheStoreLink() {
        ShareDialog share = new ShareDialog();
        AlertDialog dialog = show(share, "share");
        // Picks index 1, which must match the array index used to build the expected text below.
        share.spinner.setSelection(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, so the message text is read from
        // the inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getResources().getStringArray(R.array.array_about_msg)[1]
                        + " https://play.google.com/store/apps/details?id=com.obdalio.headuckblocker",
                send.getStringExtra(Intent.EXTRA_TEXT));
        // Pressing the positive button both sends the message and dismisses the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tipsShowsTheTipsAndClosesOnOk() {
        AlertDialog dialog = show(new TipsDialog(), "dialog_tips");
        assertTrue(dialog.isShowing());
        assertTrue(showsText(dialog.getWindow().getDecorView(), activity.getString(R.string.dialog_tips_text)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
