package com.solvelin.appsupport.subclasses;

import java.util.Map;

/**
 * 3-dimensional array: a 2-dimensional array whose cells are arrays under a third key. Merging
 * two cells merges them value by value, with calculateAdd3D where both hold a key.
 */
public abstract class PhpArray3D<K1, K2, K3, V> extends PhpArray2D<K1, K2, PhpArray<K3, V>>
{
	private static final long serialVersionUID = -8272683687806005606L;

	public PhpArray3D()
	{
	}

	@Override
	protected PhpArray<K3, V> calculateAdd2D(PhpArray<K3, V> cell1, PhpArray<K3, V> cell2)
	{
		for (Map.Entry<K3, V> e : cell2.entrySet())
		{
			V current = cell1.g(e.getKey());
			cell1.s(e.getKey(), current != null ? calculateAdd3D(current, e.getValue()) : e.getValue());
		}
		return cell1;
	}

	protected abstract V calculateAdd3D(V value1, V value2);
}
