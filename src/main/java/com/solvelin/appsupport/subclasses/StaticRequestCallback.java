package com.solvelin.appsupport.subclasses;

import java.io.Serializable;

/**
 * Callback for a pending request, kept in the activity state by request code. It holds no
 * reference to an activity, so it survives serialization with the state.
 */
public interface StaticRequestCallback extends Serializable
{
}
