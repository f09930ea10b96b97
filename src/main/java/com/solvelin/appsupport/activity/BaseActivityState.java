package com.solvelin.appsupport.activity;

import java.io.Serializable;

/**
 * Base class to save some helpful attributes of the activity (or fragments etc)
 */
public class BaseActivityState implements Serializable {
	/**
	 * Keep fixed: changing it makes previously serialized states fail to deserialize.
	 */
	private static final long serialVersionUID = 5280176261355715928L;

	public int screenOrientation = 0;
	public boolean recreated = false;
}
