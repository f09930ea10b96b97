package com.solvelin.appsupport.subclasses;

/**
 * 3-dimensional array of strings using a custom separator for values merging
 */
public class StringArray3D<K1, K2, K3> extends PhpArray3D<K1, K2, K3, String>
{
	private static final long	serialVersionUID	= -7976163754146109165L;
	String separator;

	public StringArray3D(String separator)
	{
		this.separator = separator;
	}

	/**
	 * Joins the existing and new value with the separator: "x" and "y" with "/" give "x/y".
	 */
	@Override
	protected String calculateAdd3D(String value1, String value2)
	{
		return value1 + separator + value2;
	}
}
