package menu;

import widget.MenuEntry;

/**
 * A menu surface that can be shown, dismissed and queried for its entry.
 */
public interface MenuPanel {
    void show();

    void dismiss();

    MenuEntry getMenu();

    boolean isShowing();
}
