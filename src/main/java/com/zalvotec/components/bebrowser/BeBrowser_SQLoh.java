package com.zalvotec.components.bebrowser;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.solvelin.appsupport.db.BeSOH;

/**
 * Opens bebrowser.db, which holds BeBrowser's favorites table. Its columns stay in the order id,
 * name, url, since BeBrowser reads SELECT * by position.
 */
public class BeBrowser_SQLoh extends BeSOH {
	private static final String DATABASE_NAME = "bebrowser.db";
	private static final int SCHEMA_VERSION = 1;

	private static final String SQL_CREATE_FAVORITES = "CREATE TABLE if not exists favorites ("
			+ " id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ " name TEXT,"
			+ " url TEXT);";

	public BeBrowser_SQLoh(Context context) {
		super(context, DATABASE_NAME, SCHEMA_VERSION);
	}

	@Override public void onCreate(SQLiteDatabase db) {
		super.onCreate(db);
		db.execSQL(SQL_CREATE_FAVORITES);
	}

	@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

	/** Deletes the rows matching the WHERE condition, as given (BeBrowser passes "id=" + id). */
	@Override public int delete(String table, String where) {
		return getDb().delete(table, where, null);
	}

	public int update(String table, int id, ContentValues values) {
		return update(table, String.valueOf(id), values);
	}
}
