/*
 * Contract for a showable, dismissable menu panel exposing its ListView.
 */
package menu;

import android.widget.ListView;

public interface MenuPanel {
    void show();

    void dismiss();

    ListView getMenu();

    boolean isShowing();
}
