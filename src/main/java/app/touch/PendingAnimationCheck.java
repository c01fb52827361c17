/*
 * Delays handing a swipe result to the callback until the list is idle. run reposts itself to the
 * RecyclerView while the item animator is running or any recover animation has not ended, and it
 * calls onSwiped once neither holds. It stops without calling onSwiped if the RecyclerView is
 * missing or detached, if the recover animation was overridden, or if holder.e() returns -1.
 */
package app.touch;

import android.support.v7.widget.helper.ItemTouchHelper;
import android.support.v7.widget.RecyclerView;

public final class PendingAnimationCheck implements Runnable{
    public final ItemTouchHelper.RecoverAnimation viewHolder;
    public final ItemTouchHelper helper;
    public final int code;

    public PendingAnimationCheck( ItemTouchHelper helper, ItemTouchHelper.RecoverAnimation viewHolder, int code ){
        this.helper = helper;
        this.viewHolder = viewHolder;
        this.code = code;
    }

    @Override
    public final void run(){
        // Without an attached RecyclerView there is nothing to post to, so the check ends here.
        if( this.helper.recyclerView != null && this.helper.recyclerView.isAttachedToWindow() ){
            if( !this.viewHolder.overridden && this.viewHolder.holder.e() != -1 ){
                RecyclerView.ItemAnimator itemAnimator = this.helper.recyclerView.getItemAnimator();
                // A running item animator skips the scan and goes straight to the repost below.
                if( itemAnimator == null || !itemAnimator.isRunning( null) ){
                    // retry later while any other animation has not ended yet
                    boolean pending = false;
                    int size = this.helper.recoverAnimations.size();
                    for( int i = 0; i < size; i++ ){
                        if( !( ( ItemTouchHelper.RecoverAnimation ) this.helper.recoverAnimations.get( i ) ).ended ){
                            pending = true;
                            break;
                        }
                    }
                    if( !pending ){
                        // all animations have ended: hand the swipe in direction code to the callback
                        this.helper.callback.onSwiped( this.viewHolder.holder, this.code );
                        return;
                    }
                }

                // Requeued on the view's message queue, so the whole check repeats on a later
                // pass.
                this.helper.recyclerView.post( this );
            }
        }

    }
}
