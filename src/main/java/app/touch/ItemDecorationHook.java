/*
 * Keeps the ItemTouchHelper passed in at construction and declares RecyclerView.h without adding
 * any methods of its own.
 */
package app.touch;

import android.support.v7.widget.helper.ItemTouchHelper;
import android.support.v7.widget.RecyclerView;

public final class ItemDecorationHook implements RecyclerView.h{
    public final ItemTouchHelper helper;

    public ItemDecorationHook( ItemTouchHelper helper ){
        this.helper = helper;
    }
}
