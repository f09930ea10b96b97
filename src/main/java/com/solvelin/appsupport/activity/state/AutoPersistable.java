package com.solvelin.appsupport.activity.state;

import android.os.Parcel;

import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.helper.OH;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Provides local disk automatic parcelable
 * The value has to implement Serializable
 * <br><br>
 * AutoPersistable.deleteAllPersistFiles() clears out the stored files
 *
 * @TODO take into account the existing file in constructors
 */
public class AutoPersistable<V extends Serializable> implements Serializable {

	private static final long serialVersionUID = 1916853402553578645L;

	private static final String FILENAME_PREFIX = "autoParcel_";

	/**
	 * Deletes all autoParcel files from the application's persist dir
	 */
	public static void deleteAllPersistFiles(BaseApplication application) {
		File[] files = application.getPersistDir().listFiles();
		if(files != null) { // may be null when there is no such dir
			for(File f : files) {
				if(f.getName().startsWith(FILENAME_PREFIX) && !f.delete()) {
					D.e("Could not delete persist file: " + f.getAbsolutePath());
					A.sendNonFatalException(new Error("AutoPersistable.deleteAllPersistFiles() failed delete, file=" + f));
				}
			}
		}
	}

	private final boolean autoPersist;

	/**
	 * Transient, so Java serialization of this object carries only the flag and the file path;
	 * get() reloads the value from the file.
	 */
	private transient V value;

	private File persistFile;

	/**
	 * Set once this object has been serialized or deserialized, since other copies then share persistFile.
	 */
	private transient boolean persistFileShared;

	public AutoPersistable(BaseApplication application) {
		this(application, true);
	}

	public AutoPersistable(BaseApplication application, boolean autoPersist) {
		this(application, autoPersist, null);
	}

	public AutoPersistable(BaseApplication application, boolean autoPersist, V value) {
		// set() below writes to persistFile and checks autoPersist, so both are assigned before
		// it.
		updatePersistFilePath(application);
		this.autoPersist = autoPersist;
		set(value);
	}

	public void updatePersistFilePath(BaseApplication application) {
		if(persistFile != null && persistFile.exists()) {
			persistFile.delete(); // TODO get other data or put the persistFile to other dir in order not to delete data
		}
		// Each call takes a fresh unique id, giving every instance its own file, e.g.
		// autoParcel_7.obj.
		persistFile = new File(application.getPersistDir(), AutoPersistable.FILENAME_PREFIX + application.getNextPersistUniqueId() + ".obj");
	}

	public V get() {
		// A null value with an existing file means the value has not been loaded yet. A file that
		// reads back as null is an error.
		if(value == null && persistFile.exists()) {
			readPersistFile();
			if(value == null) {
				throw new IllegalStateException("Could not read persisted value");
			}
		}
		return value;
	}

	public void set(V value) {
		if(!OH.equals(value, this.value)) {
			this.value = value;
			if(autoPersist) {
				writePersistFile();
			}
		}
	}

	public void persist() {
		writePersistFile();
	}

	public void clear() {
		set(null);
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// With autoPersist on, clearing a held value deletes its file through
			// writePersistFile, unless other copies share the file.
			if(!persistFileShared) clear(); // delete data ASAP
		} catch(Throwable ignored) {
		} // no UH here
		super.finalize();
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		persistFileShared = true;
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		persistFileShared = true;
	}

	private void readPersistFile() {
		Parcel parcel = null;
		try {
			parcel = readParcelFromFile(persistFile);
			// The file may hold the value itself, or a Class followed by the value, which is read
			// with that class's loader.
			Serializable clazz = parcel.readSerializable();
			//noinspection unchecked
			value = clazz instanceof Class
					? (V) parcel.readValue(((Class<V>) clazz).getClassLoader())
					: (V) clazz;
		} catch(Throwable e) {
			throw new RuntimeException(e);
		} finally {
			if(parcel != null) parcel.recycle();
		}
	}

	private void writePersistFile() {
		if(value != null) {
			Parcel parcel = Parcel.obtain();
			parcel.writeSerializable(value);

			try {
				writeParcelToFile(persistFile, parcel);
			} catch(IOException e) {
				throw new RuntimeException(e);
			} finally {
				parcel.recycle();
			}
		} else {
			// A null value is stored as no file at all.
			persistFile.delete();
		}
	}

	/**
	 * Extracts Parcel from file
	 *
	 * @param file file to read
	 * @return prepared to be read Parcel
	 */
	public static Parcel readParcelFromFile(File file) throws IOException {
		Parcel parcel = Parcel.obtain();
		byte[] bytes = readBytesFromFile(file);
		parcel.unmarshall(bytes, 0, bytes.length);
		parcel.setDataPosition(0);
		return parcel;
	}

	public static byte[] readBytesFromFile(File file) throws IOException {
		FileInputStream fin = null;
		byte[] array;
		try {
			fin = new FileInputStream(file);
			// The size is cast to int, and a single read must return all of it or the call fails.
			int len = (int) fin.getChannel().size();
			array = new byte[len];
			if(fin.read(array, 0, len) != len) throw new IllegalStateException("Unexpected state file length");
		} finally {
			if(fin != null) fin.close();
		}
		return array;
	}

	/**
	 * Marshalls & persists provided Parcel object to file
	 *
	 * @param file   destination file
	 * @param parcel parcel to persist
	 */
	public static void writeParcelToFile(File file, Parcel parcel) throws IOException {
		byte[] array = parcel.marshall();
		writeBytesToFile(file, array);
	}

	public static void writeBytesToFile(File file, byte[] array) throws IOException {
		// Missing directories are created, and any earlier file at this path is overwritten.
		file.getParentFile().mkdirs(); // create if necessary
		FileOutputStream fin = null;
		try {
			fin = new FileOutputStream(file);
			fin.write(array);
			fin.flush();
		} finally {
			if(fin != null) fin.close();
		}
	}

	//
	// Debug
	//
	@Override
	public String toString() {
		return this.getClass().getSimpleName() + '(' + getPropertiesDebug() + ')';
	}

	public String getPropertiesDebug() {
		return "autoPersist=" + autoPersist +
			", value=" + value;
	}

	public String getPersistFileName() {
		return persistFile.getName();
	}

}
