package com.zalvotec.components.bebrowser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvelin.appsupport.db.DBD;

/**
 * Opens bebrowser.db, which holds BeBrowser's favorites table. Its columns stay in the order id,
 * name, url, since BeBrowser reads SELECT * by position.
 */
public class BeBrowser_SQLoh extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "bebrowser.db";
	private static final int SCHEMA_VERSION = 1;

	private static final String SQL_CREATE_FAVORITES = "CREATE TABLE if not exists favorites ("
			+ " id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ " name TEXT,"
			+ " url TEXT);";

	public BeBrowser_SQLoh(Context context) {
		super(context, DATABASE_NAME, null, SCHEMA_VERSION);
	}

	@Override public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_FAVORITES);
	}

	@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

	public Cursor query(String sql) {
		return query(sql, false);
	}

	/** Runs the SQL as given, logging it and its rows when doLog is set. The caller closes the cursor. */
	public Cursor query(String sql, boolean doLog) {
		return DBD.rawQuery(getReadableDatabase(), sql, null, doLog, doLog);
	}

	/** The new row's id, -1 on failure. */
	public long insert(String table, ContentValues values) {
		return getWritableDatabase().insert(table, null, values);
	}

	/** Deletes the rows matching the WHERE condition, as given. */
	public int delete(String table, String where) {
		return getWritableDatabase().delete(table, where, null);
	}

	public int update(String table, int id, ContentValues values) {
		return getWritableDatabase().update(table, values, "id=?", new String[] { String.valueOf(id) });
	}
}
