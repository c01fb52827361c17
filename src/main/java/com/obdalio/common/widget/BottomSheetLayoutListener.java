package com.obdalio.common.widget;

import com.obdalio.headuckblocker.BottomSheetLayout;

/**
 * Holds the layout passed in at construction; the field is final. The sheet's events go on to the
 * layout's callback, and are dropped while it has none.
 */
public final class BottomSheetLayoutListener implements SwipeDismissListener.SwipeCallback
{
    public final BottomSheetLayout layout;

    public BottomSheetLayoutListener(BottomSheetLayout bottomsheetlayout)
    {
        layout = bottomsheetlayout;
    }

    @Override
    public void onSheetHidden() {
        if (layout.callback != null) layout.callback.onHidden();
    }

    @Override
    public void onSheetShown() {
        if (layout.callback != null) layout.callback.onShown();
    }

    @Override
    public void onSheetDragged() {
        if (layout.callback != null) layout.callback.onDragged();
    }
}
