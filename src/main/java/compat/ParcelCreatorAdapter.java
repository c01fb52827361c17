/*
 * Wraps a ParcelCreator as the platform's Parcelable.ClassLoaderCreator by passing each call
 * straight through. The wrapped creator must therefore accept the loaders the platform supplies.
 */
package compat;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelCreatorAdapter<T> implements Parcelable.ClassLoaderCreator<T> {

        public final ParcelCreator<T> creator;

        public ParcelCreatorAdapter(ParcelCreator<T> creator) {
            this.creator = creator;
        }

        @Override
        public T createFromParcel(Parcel parcel) {
            // The loader-less form passes null, so the wrapped creator must handle a null class
            // loader.
            return creator.createFromParcel(parcel, null);
        }

        @Override
        public T createFromParcel(Parcel source, ClassLoader loader) {
            return creator.createFromParcel(source, loader);
        }

        @Override
        public T[] newArray(int size) {
            return creator.newArray(size);
        }
}
