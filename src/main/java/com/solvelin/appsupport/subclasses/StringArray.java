package com.solvelin.appsupport.subclasses;

/**
 * Array of strings using a custom separator for values merging
 */
public class StringArray<K> extends PhpArray<K, String>
{
	private static final long	serialVersionUID	= -7976163754146109165L;
	String separator;

	public StringArray(String separator)
	{
		this.separator = separator;
	}

	/**
	 * Merges values added through a(): "a" then "b" with separator ", " gives "a, b".
	 */
	@Override
	protected String calculateAdd(String value1, String value2)
	{
		return value1 + separator + value2;
	}
}
