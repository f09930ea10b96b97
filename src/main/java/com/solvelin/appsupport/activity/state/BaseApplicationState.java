/*
 * Application-level state with static helpers that move state objects and single Serializable
 * values to and from bytes through an Android Parcel. writeStateToFile marshals a parcel filled by
 * writeStateToParcel, and readStateFromFile unmarshals the file's bytes and passes them to
 * readStateFromParcel, so files must be written and read by that pair. The stream helpers pair up
 * the same way, using plain writeSerializable and readSerializable. Each helper obtains its parcel
 * and recycles it in finally, and it rethrows caught failures as RuntimeException.
 */
package com.solvelin.appsupport.activity.state;

import android.os.Parcel;

import com.solvelin.appsupport.helper.IS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class BaseApplicationState extends BaseState {

	private static final long serialVersionUID = -6462832370711797602L;

	/**
	 * Writes state object to file
	 */
	public static void writeStateToFile(BaseState state, File file) {
		Parcel parcel = Parcel.obtain();
		try {
			writeStateToParcel(state, parcel);

			// The result of mkdirs is ignored; if the directory still does not exist, the
			// FileOutputStream constructor throws, and that is wrapped below.
			file.getParentFile().mkdirs(); // create if not exists
			FileOutputStream out = new FileOutputStream(file);
			try {
				byte[] array = parcel.marshall();
				out.write(array);
				out.flush();
			} finally {
				out.close();
			}
		} catch(IOException e) {
			throw new RuntimeException(e);
		} finally {
			parcel.recycle();
		}
	}

	/**
	 * Serializes singular object to OutputStream
	 */
	public static void writeObjectToFile(Serializable state, OutputStream out) {
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeSerializable(state);
			byte[] array = parcel.marshall();
			// The stream is neither flushed nor closed here; the caller owns it.
			out.write(array);
		} catch(IOException e) {
			throw new RuntimeException(e);
		} finally {
			parcel.recycle();
		}
	}

	/**
	 * De-serializes singular object from InputStream
	 */
	public static <S> S readObjectFromFile(InputStream in) {
		Parcel parcel = Parcel.obtain();

		S state;
		try {
			// get data
			byte[] array = IS.getByteArrayFromInputStream(in);
			// restore from parcel
			parcel.unmarshall(array, 0, array.length);
			// unmarshall leaves the position at the end of the data, so reading without this reset
			// would find nothing.
			parcel.setDataPosition(0); // necessary for reading
			//noinspection unchecked
			state = (S) parcel.readSerializable();
		} catch(Throwable e) {
			throw new RuntimeException(e);
		} finally {
			parcel.recycle();
		}
		return state;
	}

	/**
	 * Extracts state object from file.
	 */
	public static <S extends BaseState> S readStateFromFile(File file) {
		Parcel parcel = Parcel.obtain();

		S state;
		try {
			// get data from file
			FileInputStream fin = new FileInputStream(file);
			byte[] array;
			try {
				// The file size is cast to int and read in one call; any shortfall from that
				// single read is treated as an error rather than retried.
				int len = (int) fin.getChannel().size();
				array = new byte[len];
				int read = fin.read(array, 0, len);
				if(read != len) {
					throw new IllegalStateException("Unexpected state file length");
				}
			} finally {
				fin.close();
			}
			// restore from parcel
			parcel.unmarshall(array, 0, array.length);
			parcel.setDataPosition(0); // necessary for reading
			//noinspection unchecked
			state = (S) readStateFromParcel(parcel);
		} catch(Throwable e) {
			throw new RuntimeException(e);
		} finally {
			parcel.recycle();
		}
		return state;
	}

	//
	// Debug
	//
	@Override
	public String toString() {
		return this.getClass().getSimpleName() + '(' + getPropertiesDebug() + ')';
	}

	@Override
	public String getPropertiesDebug() {
		// Empty, so toString prints just "BaseApplicationState()".
		return "";
	}

}
