/*
 * Opens the computer.db SQLite database at schema version 2 and creates the favorites and
 * connections tables. It offers thin raw-query, insert, update and delete helpers keyed on the _id
 * column, and each helper asks the base class for a readable or writable database on every call.
 */
package com.zalvotec.Apps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class Computer_SQLiteOpenHelper extends SQLiteOpenHelper
{
	private static final String TAG = "Computer_SQLiteOpenHelper";
	private static final String DATABASE_NAME = "computer.db";
	
	/**
	 * Raising this number makes the base class call onUpgrade the next time the database is
	 * opened.
	 */
	private static final int SCHEMA_VERSION=2;
	
	public Computer_SQLiteOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, SCHEMA_VERSION);
		Log.i(TAG,"Computer_SQLiteOpenHelper()");
	}

	private static final String SQL_CREATE_FAVORITES = "CREATE TABLE if not exists favorites ("
			+ " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ " name TEXT,"
	+ " path TEXT);";
	private static final String SQL_CREATE_CONNECTIONS = "CREATE TABLE if not exists connections ("
		+ " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
		+ " name TEXT,"
		+ " domain TEXT,"
		+ " conType TEXT,"
		+ " prefix TEXT,"
		+ " host TEXT," + " user TEXT," + " pass TEXT,"
		+ " remoteFolder TEXT);";

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(TAG,"onCreate()");
		db.execSQL(SQL_CREATE_FAVORITES);
		db.execSQL(SQL_CREATE_CONNECTIONS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.i(TAG,"onUpgrade()");
		// Upgrading reruns the create statements; because of IF NOT EXISTS, this only adds missing
		// tables and leaves existing tables and their rows unchanged.
		onCreate(db);
	}

	public Cursor query(String newQuery) {
		Log.i(TAG,"query()");
		// The SQL runs exactly as given with no bound arguments, and the caller owns the returned
		// Cursor and must close it.
		return (getReadableDatabase().rawQuery(newQuery, null));
	}
	
	public void delete(String table,String _id) {
		Log.i(TAG,"delete()");
		// The id is passed as a bound argument, so delete("favorites", "3") removes only the
		// favorites row whose _id is 3.
		getWritableDatabase().delete(table, "_id=?", new String[]{String.valueOf(_id)});
	}
	
	public void insert(String table,ContentValues cv) {
		Log.i(TAG,"insert()");
		getWritableDatabase().insert(table, null, cv);
	}

	public void update(String table,String _id,ContentValues cv) {
		Log.i(TAG,"update()");
		getWritableDatabase().update(table, cv, "_id=?", new String[]{String.valueOf(_id)});
	}
    
}
