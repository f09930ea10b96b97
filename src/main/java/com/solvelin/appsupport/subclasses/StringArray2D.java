package com.solvelin.appsupport.subclasses;

/**
 * 2-dimensional array of strings using a custom separator for values merging
 */
public class StringArray2D<K1, K2> extends PhpArray2D<K1, K2, String>
{
	private static final long	serialVersionUID	= -7976163754146109165L;
	String separator;

	public StringArray2D(String separator)
	{
		this.separator = separator;
	}

	/**
	 * Joins the existing and new value with the separator: "x" and "y" with "|" give "x|y".
	 */
	@Override
	protected String calculateAdd2D(String value1, String value2)
	{
		return value1 + separator + value2;
	}
}
