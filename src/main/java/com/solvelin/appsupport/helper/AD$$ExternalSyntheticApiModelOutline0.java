/*
 * Empty final class with no fields, methods or behavior.
 */
package com.solvelin.appsupport.helper;

public final class AD$$ExternalSyntheticApiModelOutline0
{
}
