/*
 * Activity state that travels through a Bundle or an Intent. Next to the object it stores a byte
 * under key + ":serializationMethod" that records whether the object was written as Serializable
 * or as Parcelable. The readers use that byte to pick the matching getter, and they throw
 * IllegalStateException on an unknown byte or a null result. A read must use the same key as the
 * write that produced it. The fields hold the screen orientation, a recreated flag and request
 * callbacks, and they travel with the state.
 */
package com.solvelin.appsupport.activity.state;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;

import com.solvelin.appsupport.subclasses.SerializableSparseArray;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;

public class BaseActivityState extends BaseState {

	private static final long serialVersionUID = 5280176261355715928L;

	//
	// Instance
	//

	public int screenOrientation = Configuration.ORIENTATION_UNDEFINED;

	public boolean recreated = false;

	public final SerializableSparseArray<StaticRequestCallback> requestCallbacks = new SerializableSparseArray<StaticRequestCallback>();

	//
	// Static
	//

	// serialization
	private static final String SERIALIZATION_METHOD_SUFFIX = ":serializationMethod";

	/**
	 * Persists the state object to provided Bundle
	 */
	public static void writeStateToBundle(BaseActivityState state, Bundle bundle, String key) {
		// get state info
		byte persistenceMethod = state.getPersistenceMethod();
		// save state info
		bundle.putByte(key + SERIALIZATION_METHOD_SUFFIX, persistenceMethod);

		// serialize!
		if(persistenceMethod == PERSISTENCE_METHOD_SERIALIZABLE) {
			// typesafe
			bundle.putSerializable(key, state);
		} else if(persistenceMethod == PERSISTENCE_METHOD_PARCELABLE) {
			// typesafe
			if(!(state instanceof Parcelable)) {
				// Checked before putParcelable, so a subclass that returns PARCELABLE without
				// implementing Parcelable fails with a message naming the state rather than with a
				// bare ClassCastException.
				throw new IllegalStateException("State object with PARCELABLE persistence-method must implement Parcelable: " + state);
			}
			bundle.putParcelable(key, (Parcelable) state);
		} else {
			throw new IllegalStateException("Unexpected persistence method: " + persistenceMethod);
		}
	}

	/**
	 * Extracts state object from the provided bundle
	 */
	public static <S extends BaseActivityState> S readStateFromBundle(Bundle bundle, String key) {
		// get serialization method
		byte persistenceMethod = bundle.getByte(key + SERIALIZATION_METHOD_SUFFIX);

		// de-serialize!
		S state;
		// Bundle.getByte returns 0 when the key is missing, and 0 matches neither method, so a
		// bundle never written by writeStateToBundle ends at the throw below.
		if(persistenceMethod == PERSISTENCE_METHOD_SERIALIZABLE) {
			// typesafe
			state = (S) bundle.getSerializable(key);
		} else if(persistenceMethod == PERSISTENCE_METHOD_PARCELABLE) {
			// typesafe
			state = (S) bundle.getParcelable(key);
		} else {
			throw new IllegalStateException("Unexpected persistence method: " + persistenceMethod);
		}
		// Reached when the method byte is present but nothing is stored under the key itself.
		if(state == null) {
			throw new IllegalStateException("State object was read as null");
		}
		return state;
	}

	/**
	 * Persists the state object to provided Intent
	 */
	public static void writeStateToIntent(BaseActivityState state, Intent intent, String key) {
		// get state info
		byte persistenceMethod = state.getPersistenceMethod();
		// save state info
		intent.putExtra(key + SERIALIZATION_METHOD_SUFFIX, persistenceMethod);

		// serialize!
		if(persistenceMethod == PERSISTENCE_METHOD_SERIALIZABLE) {
			// typesafe
			intent.putExtra(key, state);
		} else if(persistenceMethod == PERSISTENCE_METHOD_PARCELABLE) {
			// typesafe
			intent.putExtra(key, (Parcelable) state);
		} else {
			// Unlike the Bundle writer, this path has no instanceof Parcelable check, so for a
			// non-Parcelable state the cast in the branch above raises ClassCastException after
			// the method extra has already been put.
			throw new IllegalStateException("Unexpected persistence method: " + persistenceMethod);
		}
	}

	/**
	 * Extracts state object from the provided Intent
	 */
	public static <S extends BaseActivityState> S readStateFromIntent(Intent intent, String key) {
		// get serialization method
		byte persistenceMethod = intent.getByteExtra(key + SERIALIZATION_METHOD_SUFFIX, (byte) -1);

		// de-serialize!
		S state;
		// A missing method extra reads as the default -1, which matches neither method and reaches
		// the throw.
		if(persistenceMethod == PERSISTENCE_METHOD_SERIALIZABLE) {
			// typesafe
			state = (S) intent.getSerializableExtra(key);
		} else if(persistenceMethod == PERSISTENCE_METHOD_PARCELABLE) {
			// typesafe
			state = (S) intent.getParcelableExtra(key);
		} else {
			throw new IllegalStateException("Unexpected persistence method: " + persistenceMethod);
		}
		// A matching method byte with no object under the key ends here.
		if(state == null) {
			throw new IllegalStateException("State object was read as null");
		}
		return state;
	}

}
