package com.solvelin.appsupport.components.helper;

/**
 * Declares no fields or methods of its own, so instances carry no state.
 */
public class AttributesResolver {
}
