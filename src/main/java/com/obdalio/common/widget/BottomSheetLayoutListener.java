package com.obdalio.common.widget;

/**
 * Holds the layout passed in at construction; the field is final.
 */
public final class BottomSheetLayoutListener implements SwipeHelper.SwipeCallback
{
    public final BottomSheetLayout layout;

    public BottomSheetLayoutListener(BottomSheetLayout bottomsheetlayout)
    {
        layout = bottomsheetlayout;
    }
}
