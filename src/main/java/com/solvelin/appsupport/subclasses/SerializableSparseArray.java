/*
 * Lets a sparse array of serializable values pass through Java serialization. writeObject stores
 * the entry count, then each value followed by its key, and readObject reads that same sequence
 * and appends each pair back. Errors are logged and reported as non-fatal; on write the failing
 * value becomes null, on read the error is rethrown.
 */
package com.solvelin.appsupport.subclasses;

import android.util.SparseArray;

import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * {@link android.util.SparseArray} that is Serializable.
 */
public class SerializableSparseArray<E extends Serializable> extends SparseArray<E> implements Serializable
{
	private static final long serialVersionUID = 824056059663678000L;

	private void writeObject(ObjectOutputStream stream) throws IOException
	{
		int size = size();
		stream.writeInt(size);
		for (int i = 0; i < size; i++)
		{
			E value = valueAt(i);
			try
			{
				// Tried on a scratch stream first: a value that fails is reported and written as
				// null, so the stream still holds the size entries counted above.
				new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(value);
			}
			catch (Throwable e)
			{
				_handleSerializationError(e, size);
				value = null;
			}
			stream.writeObject(value);
			// The key follows its value, so the read loop must read the object before the int.
			stream.writeInt(keyAt(i));
		}
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
	{
		int size = stream.readInt();
		for (int i = 0; i < size; i++)
		{
			try
			{
				E el = (E) stream.readObject();
				int key = stream.readInt();
				// Keys come out in index order, which for a sparse array is ascending, so
				// appending them keeps the array's key order.
				append(key, el);
			}
			catch (Throwable e)
			{
				_handleSerializationError(e, size);
				throw e;
			}
		}
	}

	/**
	 * Builds one message from the error text, this array's toString and the entry count, then
	 * sends it to the debug log and as a non-fatal Error to analytics. It adds no throw of its
	 * own.
	 */
	private void _handleSerializationError(Throwable e, int size) throws RuntimeException
	{
		String s = "[SerializableSparseArray] serialization error: " + e.getMessage() + " inside this=" + this + ", cls=" + getClass() + ", size=" + size;
		D.e(s);
		e.printStackTrace();
		A.sendNonFatalException(new Error(s));
	}
}
