/*
 * Holds the item array that BaseFragment reads; a null array yields no items.
 */
package app.ui;

/**
 * The options-menu items of a page.
 */
public final class MenuConfig {
    public MenuItemConfig[] items;
}
