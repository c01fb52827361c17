/*
 * Runs once, just before the container next draws, to finish setting up a fragment transition that
 * needs the fragment's view. It removes itself, drops target from the enter transition, and gives
 * the views found under the fragment's view their mapped transition names. It then collects the
 * other transitioning views for the enter transition and calls TransitionUtils.updateTargets on
 * the exit and enter transitions.
 */
package app.transition;

import android.transition.Transition;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import app.collection.ArrayMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public final class TransitionPreDrawListener implements ViewTreeObserver.OnPreDrawListener{
    public final Map renamedElements;
    public final ArrayList sharedViews;
    public final Transition exitTransition;
    public final View target;
    public final View container;
    public final TransitionUtils.ViewRetriever callback;
    public final Transition enterTransition;
    public final Map sharedElements;

    public TransitionPreDrawListener(ViewGroup viewGroup, Transition transition, View view, FragmentTransitions.ViewSource viewSource, ArrayMap sharedElementMap, ArrayMap renamedElementMap, ArrayList views, Transition otherTransition){
        this.container = viewGroup;
        this.enterTransition = transition;
        this.target = view;
        this.callback = viewSource;
        this.sharedElements = sharedElementMap;
        this.renamedElements = renamedElementMap;
        this.sharedViews = views;
        this.exitTransition = otherTransition;
    }

    @Override
    public final boolean onPreDraw(){
        // Removed first so that this work happens on a single pre-draw pass.
        this.container.getViewTreeObserver().removeOnPreDrawListener( this );
        if( this.enterTransition != null ){
            this.enterTransition.removeTarget( this.target );
        }
        // The view work is skipped when there is no source or its fragment has no view yet, but
        // updateTargets below still runs.
        if( this.callback != null && null != ( ( FragmentTransitions.ViewSource ) this.callback).fragment.view){
            View view = ( ( FragmentTransitions.ViewSource ) this.callback).fragment.view;
            if( !this.sharedElements.isEmpty() ){
                // After findNamedViews, any entry whose key does not appear among the
                // sharedElements values is dropped.
                TransitionUtils.findNamedViews( this.renamedElements, view );
                this.renamedElements.keySet().retainAll( this.sharedElements.values() );
                // give the found views the transition names they are mapped from
                Iterator iterator = this.sharedElements.entrySet().iterator();
                do{
                    if( !iterator.hasNext() ){
                        break;
                    }
                    Entry entry = (Entry) iterator.next();
                    String name = (String) entry.getValue();
                    // For a mapping from a to b, the view stored under b gets the transition name
                    // a; a name with no found view is left alone.
                    View namedView = ( View ) this.renamedElements.get(name);
                    if( namedView != null ){
                        namedView.setTransitionName( ( String ) entry.getKey() );
                    }
                } while( true );
            }

            if( this.enterTransition != null ){
                TransitionUtils.captureTransitioningViews( this.sharedViews, view );
                // Views already handled as shared elements are removed, then target is added back
                // so the enter transition still covers it.
                this.sharedViews.removeAll( this.renamedElements.values() );
                this.sharedViews.add( this.target );
                TransitionUtils.addTargets( this.enterTransition, this.sharedViews );
            }
        }
        // Runs whether or not the fragment view was available, and returning true lets the current
        // frame draw.
        TransitionUtils.updateTargets( this.exitTransition, this.enterTransition, this.sharedViews, true );
        return true;
    }
}
