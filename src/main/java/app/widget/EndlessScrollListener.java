/*
 * Scroll listener that reads the layout manager's item count on every scroll event and ends the
 * loading state once the count passes the last recorded total.
 */
package app.widget;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Counts the items of a list as it scrolls; loading is set while the list waits for more items
 * and cleared when the count has grown past previousTotal.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    public final LinearLayoutManager layoutManager;
    public int previousTotal = 0;
    public boolean loading = true;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int total = layoutManager.getItemCount();
        // With previousTotal 20 and loading set, a count of 30 clears loading and records 30. A
        // count still at 20 changes nothing.
        if (loading && total > previousTotal) {
            loading = false;
            previousTotal = total;
        }
    }
}
