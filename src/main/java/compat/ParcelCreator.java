/*
 * A generic factory that rebuilds objects from a Parcel with an optional class loader, and makes
 * typed arrays of a given size.
 */
package compat;

import android.os.Parcel;

public interface ParcelCreator<T> {

    public T createFromParcel(Parcel source, ClassLoader loader);

    public T[] newArray(int size);
}
