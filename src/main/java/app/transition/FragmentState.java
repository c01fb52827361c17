/*
 * Parcelable record of one fragment's class name, ids, tag, flags, arguments and saved state, so
 * the fragment can be saved and rebuilt. One constructor copies the fields from a live Fragment,
 * the other reads them from a parcel, and writeToParcel writes them in the same order the parcel
 * constructor reads them.
 */
package app.transition;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class FragmentState implements Parcelable{
    public static final Creator<FragmentState> CREATOR = new Creator(){
        @Override
        public final Object createFromParcel( Parcel parcel ){
            return new FragmentState( parcel );
        }

        @Override
        public final Object[] newArray( int size ){
            return new FragmentState[ size ];
        }
    };

    public final Bundle arguments;
    public final String className;
    public final boolean detached;
    public final int containerId;
    public final boolean fromLayout;
    public final boolean hidden;
    public final int viewId;
    public final int fragmentId;
    public final boolean retained;
    public final String tag;
    /**
     * Neither constructor sets this field, and it is not written to the parcel.
     */
    public Fragment fragment;
    /**
     * Not final, so it can be filled in after construction; the Fragment constructor leaves it
     * null.
     */
    public Bundle savedState;

    public FragmentState(Parcel parcel){
        this.className = parcel.readString();
        this.fragmentId = parcel.readInt();
        // Booleans are stored as ints, 1 for true and 0 for false, and any non-zero value reads
        // back as true.
        this.fromLayout = parcel.readInt() != 0;
        this.containerId = parcel.readInt();
        this.viewId = parcel.readInt();
        this.tag = parcel.readString();
        this.hidden = parcel.readInt() != 0;
        this.detached = parcel.readInt() != 0;
        this.arguments = parcel.readBundle();
        this.retained = parcel.readInt() != 0;
        this.savedState = parcel.readBundle();
    }

    /**
     * Copies identity and flags but not the saved state, which stays null here.
     */
    public FragmentState( Fragment source ){
        this.className = source.getClass().getName();
        this.fragmentId = source.fragmentId;
        this.fromLayout = source.fromLayout;
        this.containerId = source.containerId;
        this.viewId = source.viewId;
        this.tag = source.tag;
        this.hidden = source.hidden;
        this.detached = source.detached;
        // The source fragment's Bundle reference is kept, not copied.
        this.arguments = source.arguments;
        this.retained = source.retained;
    }

    @Override
    public final int describeContents(){
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Write order mirrors the Parcel constructor field by field, so changing one side without
        // the other shifts every later value.
        parcel.writeString( this.className );
        parcel.writeInt( this.fragmentId );
        parcel.writeInt( this.fromLayout ? 1 : 0 );
        parcel.writeInt( this.containerId );
        parcel.writeInt( this.viewId );
        parcel.writeString( this.tag );
        parcel.writeInt( this.hidden ? 1 : 0 );
        parcel.writeInt( this.detached ? 1 : 0 );
        parcel.writeBundle( this.arguments );
        parcel.writeInt( this.retained ? 1 : 0 );
        parcel.writeBundle( this.savedState );
    }
}
