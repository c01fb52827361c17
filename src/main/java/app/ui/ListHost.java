/*
 * Callback for the host activity; the fragment argument says which screen reported the unread-tips
 * state.
 */
package app.ui;

import android.support.v4.app.Fragment;

/**
 * An activity that shows whether there are unread tips; a list screen tells it when that changes.
 */
public interface ListHost {
    void updateNewInfo(boolean newInfo, Fragment fragment);
}
