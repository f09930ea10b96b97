/*
 * Wraps one object so it can go through Java object streams: the write hook stores the object's
 * class first and then the object, through the Parcelable helper when the class is a Parcelable
 * subclass and as a plain stream object otherwise. The read hook mirrors that order.
 */
package com.solvelin.appsupport.subclasses;

import android.os.Parcelable;

import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.SerializableHelper;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Class used to generically serialize any object instance that is either {@link java.io.Serializable} or {@link Parcelable}
 */
public class ObjectSerializable<T> extends CustomSerializable implements Serializable
{
	private static final long serialVersionUID = -1607058019469721003L;

	/**
	 * Both fields are transient because the hooks below write them by hand. The class is kept so
	 * that reading knows which path the object took.
	 */
	private transient Class<?> cls;
	private transient T object;

	public ObjectSerializable(T o)
	{
		object = o;
		this.cls = o != null ? o.getClass() : null;
	}

	public T get()
	{
		return object;
	}

	@Override
	protected int getSerialVersion()
	{
		return 0;
	}

	@Override
	void writeObjectsInSameOrder(ObjectOutputStream out) throws Exception
	{
		out.writeObject(cls);
		if (AH.isSubClassOfSuperClass(cls, Parcelable.class))
			SerializableHelper.writeParcelable(out, (Parcelable) object);
		else
			out.writeObject(object);
	}

	@Override
	void readObjectsInSameOrder(ObjectInputStream in, int version) throws Exception
	{
		// The class must be read before the object, matching the write order, because it decides
		// how the object is read back.
		cls = (Class<?>) in.readObject();
		if (AH.isSubClassOfSuperClass(cls, Parcelable.class))
			object = (T) SerializableHelper.readParcelable(in);
		else
			object = (T) in.readObject();
	}

	@Override
	public String toString()
	{
		return "OS: " + (object != null ? object.toString() : "null");
	}
}
