/*
 * Tests the DB helper on the test's application, opened fresh before each test. One test covers
 * the libraries tree, where parent_id links rows and 0 marks top-level rows. The other covers the
 * connections table through insert, update, query, delete and getInt.
 */
package com.zalvotec.AnyFileManager.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBTest {
	private DB db;

	@Before
	public void open() {
		db = new DB(RuntimeEnvironment.getApplication());
	}

	/** A new database holds the six system libraries; a file added to Favorites is read back under it and deleted. */
	@Test
	public void libraryRows() {
		// A new database already holds six top-level library rows (parent_id 0).
		assertEquals(6, db.getInt("SELECT COUNT(*) FROM libraries WHERE parent_id=0"));
		Cursor favorites = db.getLibraryRow(db.cvFavorites);
		// The cursor is read without moveToFirst, so getLibraryRow is expected to return it
		// positioned on the row.
		int favoritesId = favorites.getInt(DB.ColLibraries.index_id);
		favorites.close();

		ContentValues values = new ContentValues();
		// Links the new row under Favorites, one level below the top-level rows.
		values.put(DB.ColLibraries.name_parent_id, favoritesId);
		values.put(DB.ColLibraries.name_level, 1);
		values.put(DB.ColLibraries.name_name, "notes.txt");
		values.put(DB.ColLibraries.name_path, "/sdcard/notes.txt");
		values.put(DB.ColLibraries.name_type, DB.TYPE.FILE);
		// insert returns the new row's id, which is compared with the queried row below.
		long id = db.insert("libraries", values);

		// This cursor is also read in place, with no move call, since exactly one row is expected.
		Cursor row = db.query("SELECT * FROM libraries WHERE parent_id=" + favoritesId);
		assertEquals(1, row.getCount());
		assertEquals(id, row.getLong(DB.ColLibraries.index_id));
		assertEquals("notes.txt", row.getString(DB.ColLibraries.index_name));
		assertEquals("/sdcard/notes.txt", row.getString(DB.ColLibraries.index_path));
		assertEquals(DB.TYPE.FILE, row.getInt(DB.ColLibraries.index_type));
		row.close();

		// delete takes the id as a string and returns the number of rows removed.
		assertEquals(1, db.delete("libraries", String.valueOf(id)));
		assertEquals(0, db.getInt("SELECT COUNT(*) FROM libraries WHERE parent_id=" + favoritesId));
	}

	/** A saved connection is read back as the connection list reads it, edited, and deleted. */
	@Test
	public void connectionRows() {
		ContentValues cv = new ContentValues();
		cv.put("conType", "ftp");
		cv.put("host", "127.0.0.1:2121");
		cv.put("user", "anna");
		cv.put("pass", "secret");
		cv.put("domain", "");
		// The id is kept as a string because update and delete take it that way, and getString(0)
		// compares against it.
		String id = String.valueOf(db.insert("connections", cv));

		cv.put("pass", "changed");
		// update returns 1 when the row with that id was changed.
		assertEquals(1, db.update("connections", id, cv));
		// Column positions follow this select list: 0 id, 3 conType, 5 host, 6 user, 7 pass.
		Cursor r = db.query("SELECT id, name, domain, conType, prefix, host, user, pass, remoteFolder FROM connections ORDER BY name");
		assertEquals(1, r.getCount());
		assertEquals(id, r.getString(0));
		assertEquals("ftp", r.getString(3));
		assertEquals("127.0.0.1:2121", r.getString(5));
		assertEquals("anna", r.getString(6));
		assertEquals("changed", r.getString(7));
		r.close();

		assertEquals(1, db.delete("connections", id));
		// No connection rows remain after the delete.
		assertEquals(0, db.getInt("SELECT COUNT(*) FROM connections"));
	}
}
