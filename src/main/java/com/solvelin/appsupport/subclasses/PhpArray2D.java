package com.solvelin.appsupport.subclasses;

import java.util.Map;

/**
 * 2-dimensional array: rows of values under a first key. Adding a row to an existing one merges
 * them value by value, with calculateAdd2D where both rows hold a key.
 */
public abstract class PhpArray2D<K1, K2, V> extends PhpArray<K1, PhpArray<K2, V>>
{
	private static final long serialVersionUID = 1861212873958992256L;

	public PhpArray2D()
	{
	}

	@Override
	protected PhpArray<K2, V> calculateAdd(PhpArray<K2, V> row1, PhpArray<K2, V> row2)
	{
		for (Map.Entry<K2, V> e : row2.entrySet())
		{
			V current = row1.g(e.getKey());
			row1.s(e.getKey(), current != null ? calculateAdd2D(current, e.getValue()) : e.getValue());
		}
		return row1;
	}

	protected abstract V calculateAdd2D(V value1, V value2);
}
