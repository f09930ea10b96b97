package com.solvelin.appsupport.subclasses;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serializable whose subclass writes and reads its own data by hand, in the same order. The
 * subclass's version number is written first and handed back when reading.
 */
public abstract class CustomSerializable implements Serializable
{
	private static final long serialVersionUID = -1302895771354773872L;

	/**
	 * Version of the data layout written by writeObjectsInSameOrder.
	 */
	protected abstract int getSerialVersion();

	abstract void writeObjectsInSameOrder(ObjectOutputStream out) throws Exception;

	/**
	 * @param version the getSerialVersion() of the instance that was written
	 */
	abstract void readObjectsInSameOrder(ObjectInputStream in, int version) throws Exception;

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		out.writeInt(getSerialVersion());
		try
		{
			writeObjectsInSameOrder(out);
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		int version = in.readInt();
		try
		{
			readObjectsInSameOrder(in, version);
		}
		catch (IOException | ClassNotFoundException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
	}
}
