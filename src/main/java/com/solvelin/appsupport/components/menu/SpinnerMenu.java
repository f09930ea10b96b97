/*
 * Deprecated type that declares no members.
 */
package com.solvelin.appsupport.components.menu;

@Deprecated
public class SpinnerMenu
{
}
