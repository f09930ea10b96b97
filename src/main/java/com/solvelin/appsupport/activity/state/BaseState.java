package com.solvelin.appsupport.activity.state;

import android.os.Parcel;
import android.os.Parcelable;

import com.solvelin.appsupport.helper.ParcelHelper;

import java.io.Serializable;

/**
 * Classes used to persist state information.
 */
public abstract class BaseState implements Serializable {

	private static final long serialVersionUID = 5005131293771505567L;

	//
	// Instance
	//
	protected BaseState() {
	}

	/**
	 * Determines which serialization method should be used
	 *
	 * @return PERSISTENCE_METHOD_SERIALIZABLE or PERSISTENCE_METHOD_PARCELABLE
	 */
	public byte getPersistenceMethod() {
		// A subclass that overrides this to return PARCELABLE must also implement Parcelable, or
		// writing throws.
		return PERSISTENCE_METHOD_SERIALIZABLE;
	}

	//
	// Static
	//

	public static final byte PERSISTENCE_METHOD_SERIALIZABLE = 1;
	/**
	 * These values are stored in bundles, intents and files, so changing them breaks reading saved
	 * data. The readers treat 0 and -1 as missing, so neither may be used.
	 */
	public static final byte PERSISTENCE_METHOD_PARCELABLE = 2;

	/**
	 * Writes state object to parcel.
	 */
	public static void writeStateToParcel(BaseState state, Parcel out) {
		// get state info
		byte persistenceMethod = state.getPersistenceMethod();
		// save state info
		out.writeByte(persistenceMethod);

		// serialize!
		if(persistenceMethod == PERSISTENCE_METHOD_SERIALIZABLE) {
			// typesafe + default class names
			out.writeSerializable(state);
		} else if(persistenceMethod == PERSISTENCE_METHOD_PARCELABLE) {
			// generic parcelable, via ParcelHelper
			if(!(state instanceof Parcelable)) {
				throw new IllegalStateException("State object with PARCELABLE persistence-method must implement Parcelable: " + state);
			}
			ParcelHelper.writeGenericParcelable(out, (Parcelable) state);
		} else {
			throw new IllegalStateException("Unexpected persistence method: " + persistenceMethod);
		}
	}

	/**
	 * Extracts state object from parcel.
	 */
	public static <S extends BaseState> S readStateFromParcel(Parcel in) {
		// get serialization method
		byte persistenceMethod = in.readByte();

		// de-serialize!
		S state;
		// The method byte is read first, in the same order that writeStateToParcel writes it.
		if(persistenceMethod == PERSISTENCE_METHOD_SERIALIZABLE) {
			// typesafe + default class names
			//noinspection unchecked
			state = (S) in.readSerializable();
		} else if(persistenceMethod == PERSISTENCE_METHOD_PARCELABLE) {
			// generic parcelable, via ParcelHelper
			//noinspection unchecked
			state = (S) ParcelHelper.readGenericParcelable(in);
		} else {
			throw new IllegalStateException("Unexpected persistence method: " + persistenceMethod);
		}
		// A null state is never returned, so callers can use the result without checking.
		if(state == null) {
			throw new IllegalStateException("State object was read as null");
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

	public String getPropertiesDebug() {
		return "";
	}

}
