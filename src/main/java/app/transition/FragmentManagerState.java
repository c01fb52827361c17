/*
 * Parcelable snapshot of a fragment manager: the saved fragment states, the back stack ids and the
 * back stack states. The Parcel constructor reads the three fields in the same order that
 * writeToParcel writes them, and CREATOR rebuilds the object from a parcel through that
 * constructor.
 */
package app.transition;

import android.os.Parcel;
import android.os.Parcelable;

public final class FragmentManagerState implements Parcelable{

    public FragmentState[] fragments;
    public int[] backStackIds;
    public BackStackState[] backStackStates;

    public FragmentManagerState(){
    }

    public FragmentManagerState(Parcel parcel){
        // The read order must match writeToParcel exactly, because a parcel carries no field
        // names.
        this.fragments = parcel.createTypedArray( FragmentState.CREATOR );
        this.backStackIds = parcel.createIntArray();
        this.backStackStates = parcel.createTypedArray( BackStackState.CREATOR );
    }

    @Override
    public final int describeContents(){
        return 0;
    }

    @Override
    public final void writeToParcel( Parcel parcel, int flags ){
        parcel.writeTypedArray( this.fragments, flags );
        parcel.writeIntArray( this.backStackIds );
        parcel.writeTypedArray( this.backStackStates, flags );
    }

    public static final Creator<FragmentManagerState> CREATOR = new Creator(){
        @Override
        public final Object createFromParcel(Parcel parcel){
            return new FragmentManagerState( parcel );
        }

        @Override
        public final Object[] newArray( int size ){
            return new FragmentManagerState[ size ];
        }
    };
}
