package com.solvelin.appsupport.helper;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelables of any class in a Parcel.
 */
public class ParcelHelper {

    /**
     * Writes the parcelable with its class. Read back with {@link #readGenericParcelable(Parcel)}.
     */
    public static void writeGenericParcelable(Parcel out, Parcelable parcelable) {
        out.writeParcelable(parcelable, 0);
    }

    /**
     * Reads what {@link #writeGenericParcelable(Parcel, Parcelable)} wrote; its class is one of the app's.
     */
    public static Parcelable readGenericParcelable(Parcel in) {
        return in.readParcelable(ParcelHelper.class.getClassLoader());
    }
}
