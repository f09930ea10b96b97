package com.solvelin.appsupport.subclasses;

import com.solvelin.appsupport.runnables.Function1;

import java.util.HashMap;

public abstract class PhpArray<K, V> extends HashMap<K, V>
{
	private static final long serialVersionUID = -7976163754146109164L;

	public PhpArray()
	{
	}

	public V g(K key)
	{
		return get(key);
	}

	public void s(K key, V value)
	{
		put(key, value);
	}

	/**
	 * Adds value under key. An existing non-null value is merged as calculateAdd(current, value).
	 * Otherwise value is stored as is, so a stored null counts as absent.
	 */
	public void a(K key, V value)
	{
		V currentValue = g(key);
		V newValue;
		if (currentValue != null)
			newValue = calculateAdd(currentValue, value);
		else
			newValue = value;
		s(key, newValue);
	}

	protected abstract V calculateAdd(V value1, V value2);

	/**
	 * Joins the entries of this array with the specified separator.
	 *
	 * @param separator text placed between joined elements
	 * @param convertor converts each key to its text; if null, the value of each key is used
	 * @return all non-null converted elements of this array, separated by the specified separator
	 */
	public String join(String separator, Function1<String, K> convertor)
	{
		String result = "";
		// Keys follow HashMap iteration order, so the joined order is unspecified and not
		// insertion order.
		for (K key : keySet())
		{
			String valueStr = null;
			if (convertor != null)
				valueStr = convertor.run(key);
			else
			{
				V v = g(key);
				if (v != null)
					valueStr = String.valueOf(v);
			}
			if (valueStr != null)
			{
				// A separator is added only once some text has been joined, so empty strings at
				// the start add no separator.
				if (result.length() > 0)
					result += separator;
				result += valueStr;
			}
		}
		return result;
	}
}
