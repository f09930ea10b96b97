/*
 * Defines the SQLite schema for a libraries table and a connections table, and seeds six built-in
 * library rows. onCreate creates both tables and inserts the seed rows kept in instance fields.
 * onUpgrade drops tables left by older schema versions and reruns onCreate. getLibraryRow reads
 * library rows that match a set of column values.
 */
package com.zalvotec.AnyFileManager.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solvelin.appsupport.db.BeSOH;
import com.solvelin.appsupport.db.CV;
import com.zalvotec.debug.D;

public class DB extends BeSOH {
	public static final String tblLibraries = "libraries";
	public static final String tblConnections = "connections";

	/**
	 * Column names and zero-based cursor positions for the libraries table. Each index matches the
	 * column's place in the CREATE TABLE statement, so a SELECT * cursor can be read by these
	 * indexes.
	 */
	public static class ColLibraries {
		public static String name_id = "id",
		name_parent_id = "parent_id",
		name_level = "level",
		name_type = "type",
		name_order_id = "order_id",
		name_icon = "icon",
		name_name = "name",
		name_path = "path";
		public static int index_id = 0,
		index_parent_id = 1,
		index_level = 2,
		index_type = 3,
		index_order_id = 4,
		index_icon = 5,
		index_name = 6,
		index_path = 7;
	}
	/**
	 * The same pairing for the connections table, id at 0 through remoteFolder at 8, in declared
	 * column order.
	 */
	public static class ColConnections {
		public static String name_id = "id",
		name_name = "name",
		name_domain = "domain",
		name_conType = "conType",
		name_prefix = "prefix",
		name_host = "host",
		name_user = "user",
		name_pass = "pass",
		name_remoteFolder = "remoteFolder";
		public static int index_id = 0,
		index_name = 1,
		index_domain = 2,
		index_conType = 3,
		index_prefix = 4,
		index_host = 5,
		index_user = 6,
		index_pass = 7,
		index_remoteFolder = 8;
	}
	/**
	 * Values stored in the libraries type column; every seeded row uses SYSTEM_LIBRARY.
	 */
	public static class TYPE {
		public static int
		SYSTEM_LIBRARY = 0,
		LIBRARY = 1,
		SYSTEM_FOLDER = 2,
		FOLDER = 3,
		FILE = 4;
	}
	public static class LIBRARY {
		public static String
		Favorites = "Favorites",
		Pictures = "Pictures",
		Music = "Music",
		Videos = "Videos",
		Documents = "Documents",
		Downloads = "Downloads";
	}
	 
	
	public ContentValues 
		cvFavorites = new CV().p(ColLibraries.name_parent_id, 0).p(ColLibraries.name_type, TYPE.SYSTEM_LIBRARY).p(ColLibraries.name_name, LIBRARY.Favorites).p(ColLibraries.name_path, "library://" + LIBRARY.Favorites)
							  .p(ColLibraries.name_icon, "favorites").g(),
		cvPictures = new CV().p(ColLibraries.name_parent_id, 0).p(ColLibraries.name_type, TYPE.SYSTEM_LIBRARY).p(ColLibraries.name_name, LIBRARY.Pictures).p(ColLibraries.name_path, "library://" + LIBRARY.Pictures)
							 .p(ColLibraries.name_icon, "pictures").g(),
		cvMusic = new CV().p(ColLibraries.name_parent_id, 0).p(ColLibraries.name_type, TYPE.SYSTEM_LIBRARY).p(ColLibraries.name_name, LIBRARY.Music).p(ColLibraries.name_path, "library://" + LIBRARY.Music)
						  .p(ColLibraries.name_icon, "music").g(),
		cvVideos = new CV().p(ColLibraries.name_parent_id, 0).p(ColLibraries.name_type, TYPE.SYSTEM_LIBRARY).p(ColLibraries.name_name, LIBRARY.Videos).p(ColLibraries.name_path, "library://" + LIBRARY.Videos)
						  .p(ColLibraries.name_icon, "videos").g(),
		cvDocuments = new CV().p(ColLibraries.name_parent_id, 0).p(ColLibraries.name_type, TYPE.SYSTEM_LIBRARY).p(ColLibraries.name_name, LIBRARY.Documents).p(ColLibraries.name_path, "library://" + LIBRARY.Documents)
												.p(ColLibraries.name_icon, "documents").g(),
		cvDownloads = new CV().p(ColLibraries.name_parent_id, 0).p(ColLibraries.name_type, TYPE.SYSTEM_LIBRARY).p(ColLibraries.name_name, LIBRARY.Downloads).p(ColLibraries.name_path, "library://" + LIBRARY.Downloads)
												.p(ColLibraries.name_icon, "downloads").g();
	 
	
	public DB(Context context) {
		// Version 18 is one above the highest oldVersion that onUpgrade handles.
		super(context, "computer.db", 18);
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		super.onUpgrade(db, oldVersion, newVersion);

		if(oldVersion <= 2) {
			db.execSQL("DROP TABLE if exists favorites;");
			db.execSQL("DROP TABLE if exists connections;");
		}
		// A database at version 17 or below loses both tables, saved connections included, and is
		// rebuilt holding only the seed libraries.
		if(oldVersion <= 17) {
			db.execSQL("DROP TABLE if exists libraries;");
			db.execSQL("DROP TABLE if exists connections;");
			onCreate(db);
		}
	}
 
	@Override
	public void onCreate(SQLiteDatabase db) {
		D.i();
		super.onCreate(db);
		//Create table libraries
		db.execSQL("CREATE TABLE if not exists "+tblLibraries+" (id INTEGER PRIMARY KEY AUTOINCREMENT, parent_id INTEGER, level INTEGER, type INTEGER, order_id INTEGER, icon TEXT, name TEXT, path TEXT);");
		//Create table connections
		db.execSQL("CREATE TABLE if not exists "+tblConnections+" (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, domain TEXT, conType TEXT, prefix TEXT, host TEXT, user TEXT, pass TEXT, remoteFolder TEXT);");
		// The seeds go in only after both CREATE statements have run.
		insertIfNotExists(tblLibraries, cvFavorites);
		insertIfNotExists(tblLibraries, cvPictures);
		insertIfNotExists(tblLibraries, cvMusic);
		insertIfNotExists(tblLibraries, cvVideos);
		insertIfNotExists(tblLibraries, cvDocuments);
		insertIfNotExists(tblLibraries, cvDownloads);
	}
	public Cursor getLibraryRow(ContentValues cvWhere) {
		// The WHERE text comes from join applied to cvWhere; rows come back in table column order,
		// so the ColLibraries indexes apply.
		return query("SELECT * FROM "+tblLibraries+" WHERE " + join(cvWhere));
	}


}
