/*
 * Gives a transition a fixed epicenter: onGetEpicenter ignores which transition asks and returns
 * the same Rect instance passed to the constructor.
 */
package app.transition;

import android.graphics.Rect;
import android.transition.Transition;

public final class EpicenterRectCallback extends Transition.EpicenterCallback{
    public final Rect epicenter;

    public EpicenterRectCallback( Rect epicenter ){
        this.epicenter = epicenter;
    }

    public final Rect onGetEpicenter( Transition transition ){
        return this.epicenter;
    }
}
