/*
 * Plain fields: a menu resource id, where it shows, and an untyped action object.
 */
package app.ui;

/**
 * One menu resource of a page: shown in the action bar when visible, else in the overflow.
 */
public final class MenuItemConfig {
    public int menuRes;
    public boolean visible;
    public Object action;
}
