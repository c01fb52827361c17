package app.touch;

import android.support.v7.widget.RecyclerView;

/**
 * Only keeps a reference to the helper; it adds no members of its own.
 */
public final class ItemDecorationHook implements RecyclerView.h{
    public final JobWindowCalculator helper;

    public ItemDecorationHook( JobWindowCalculator helper ){
        this.helper = helper;
    }
}
