/*
 * Declares the hooks to draw a list item under touch, given its dX and dY offsets and whether it
 * is active, and to reset it afterwards.
 */
package app.touch;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public interface ItemTouchUi{
  void clearView(View view);

  void onDraw(
      Canvas canvas,
      RecyclerView recyclerView,
      View viewToDraw,
      float dX,
      float dY,
      int actionState,
      boolean isCurrentlyActive);
}
