/*
 * Runnable that, when run, calls popBackStackState on the target with the stored code and with
 * flags always set to 1 by the constructor.
 */
package app.transition;

import android.os.Handler;

public final class DelayedCall implements Runnable{
    public final FragmentManagerImpl target;
    public final int code;
    public final int flags;

    public DelayedCall(FragmentManagerImpl target, int code){
        this.target = target;
        this.code = code;
        this.flags = 1;
    }

    @Override
    public final void run(){
        Handler handler = this.target.host.handler;
        this.target.popBackStackState( this.code, this.flags );
    }
}
