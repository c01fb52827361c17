/*
 * Adapts a MenuBuilder to the platform SubMenu interface by forwarding each header and icon call
 * to the wrapped builder. The inherited wrapped field must hold a MenuBuilder for the casts to
 * succeed. Setters return the wrapper itself, so chained calls keep going through this adapter
 * rather than the builder. getItem passes the builder's item through wrapMenuItem before returning
 * it.
 */
package menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import compat.MenuBuilder;

public final class SubMenuWrapper extends MenuWrapper implements SubMenu {
    @Override
    public final void clearHeader() {
        ((MenuBuilder) this.wrapped).clearHeader();
    }

    @Override
    public final MenuItem getItem() {
        return wrapMenuItem(((MenuBuilder) this.wrapped).getItem());
    }

    @Override
    public final SubMenu setHeaderIcon(int iconRes) {
        ((MenuBuilder) this.wrapped).setHeaderIcon(iconRes);
        // Returning this rather than anything from the builder keeps callers on the SubMenu
        // interface.
        return this;
    }

    @Override
    public final SubMenu setHeaderTitle(int titleRes) {
        ((MenuBuilder) this.wrapped).setHeaderTitle(titleRes);
        return this;
    }

    @Override
    public final SubMenu setHeaderView(View view) {
        ((MenuBuilder) this.wrapped).setHeaderView(view);
        return this;
    }

    @Override
    public final SubMenu setIcon(int iconRes) {
        ((MenuBuilder) this.wrapped).setIcon(iconRes);
        return this;
    }

    @Override
    public final SubMenu setHeaderIcon(Drawable icon) {
        ((MenuBuilder) this.wrapped).setHeaderIcon(icon);
        return this;
    }

    @Override
    public final SubMenu setHeaderTitle(CharSequence title) {
        ((MenuBuilder) this.wrapped).setHeaderTitle(title);
        return this;
    }

    @Override
    public final SubMenu setIcon(Drawable icon) {
        ((MenuBuilder) this.wrapped).setIcon(icon);
        return this;
    }

    public SubMenuWrapper(Context context, MenuBuilder subMenu) {
        super(context, subMenu);
    }
}
