package com.solvelin.appsupport.helper;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Parcelables in Java serialization: a Parcelable is marshalled through a Parcel to bytes.
 */
public class SerializableHelper {

    /**
     * Writes the length of the marshalled bytes, then the bytes.
     */
    public static void writeParcelable(ObjectOutputStream out, Parcelable parcelable) throws IOException {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(parcelable, 0);
            byte[] bytes = parcel.marshall();
            out.writeInt(bytes.length);
            out.write(bytes);
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Reads what {@link #writeParcelable(ObjectOutputStream, Parcelable)} wrote.
     */
    public static Parcelable readParcelable(ObjectInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            return parcel.readParcelable(SerializableHelper.class.getClassLoader());
        } finally {
            parcel.recycle();
        }
    }
}
