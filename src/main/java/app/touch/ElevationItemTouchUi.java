/*
 * Lifts an actively dragged or swiped list item above its siblings by elevation and puts the old
 * elevation back when the interaction ends. onDraw saves the view's elevation in a view tag the
 * first time the view is active, and clearView reads that tag, restores the value and clears it.
 * The tag also marks that the lift has already been done.
 */
package app.touch;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.compat.ViewCompat;
import app.widget.BaseItemTouchUi;

import com.obdalio.headuckblocker.dev.R;

public final class ElevationItemTouchUi extends BaseItemTouchUi{

    @Override
    public final void clearView( View view ){
        // restore the elevation saved while the view was active
        Object tag = view.getTag( R.id.item_touch_helper_previous_elevation );
        // instanceof already excludes null; a tag of another type is ignored, and only the tag is
        // cleared.
        if( tag != null && tag instanceof Float ){
            float elevation = ( ( Float ) tag).floatValue();
            ViewCompat.impl.setElevation( view, elevation );
        }
        // Clearing the tag lets the next active onDraw take a fresh snapshot.
        view.setTag( R.id.item_touch_helper_previous_elevation, ( Object ) null );
        super.clearView( view );
    }

    @Override
    public final void onDraw( Canvas canvas, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive ){
        // The null tag check makes the lift happen once per interaction instead of on every frame.
        if( isCurrentlyActive && view.getTag( R.id.item_touch_helper_previous_elevation) == null  ){
            // lift the active view above all other children
            Float previousElevation = Float.valueOf( ViewCompat.impl.getElevation( view) );
            int childCount = recyclerView.getChildCount();
            float maxElevation = 0.0F;
            int i = 0;
            // Finds the highest elevation among the other children, so with elevations 2 and 6 the
            // active view gets 7, and with no other children, or none above 0, it gets 1.
            do{
                if( i >= childCount ){
                    break;
                }
                View child = recyclerView.getChildAt( i );
                if( child != view ){
                    float elevation = ViewCompat.impl.getElevation( child );
                    if( elevation > maxElevation ){
                        maxElevation = elevation;
                    }
                }
                i++;
            } while( true );
            ViewCompat.impl.setElevation( view, maxElevation + 1.0F );
            // Saved after the lift so clearView restores the value from before it.
            view.setTag( R.id.item_touch_helper_previous_elevation, previousElevation );
        }
        super.onDraw( canvas, recyclerView, view, dX, dY, actionState, isCurrentlyActive );
    }
}
