package com.solvelin.appsupport.helper;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelables of any class in a Parcel.
 */
public class ParcelHelper {

    /**
     * Writes the class name, then the parcelable. Read back with {@link #readGenericParcelable(Parcel)}.
     */
    public static void writeGenericParcelable(Parcel out, Parcelable parcelable) {
        out.writeString(parcelable.getClass().getName());
        out.writeParcelable(parcelable, 0);
    }

    /**
     * Reads what {@link #writeGenericParcelable(Parcel, Parcelable)} wrote, through the class loader
     * of the written class.
     */
    public static Parcelable readGenericParcelable(Parcel in) {
        String className = in.readString();
        try {
            return in.readParcelable(Class.forName(className).getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new BadParcelableException(e);
        }
    }
}
