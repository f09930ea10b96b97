/*
 * Builds an identity label from the simple class name, an @ sign and the hex hashCode, and returns
 * null for null.
 */
package com.zalvotec.debug;

public class DO {
	public static String d(Object object) {
		return object == null ? null
			: ( object.getClass().getSimpleName() + "@" + Integer.toHexString(object.hashCode()) );
	}
}
