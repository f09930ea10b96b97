package com.solvelin.appsupport.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SQLiteOpenHelper base with short helpers for rows addressed by their "id" column. Queries give
 * cursors already moved to their first row; the caller closes them.
 */
public class BeSOH extends SQLiteOpenHelper {

    /**
     * The database handed to onCreate / onUpgrade, kept so the helpers also work while those run,
     * when getWritableDatabase() may not be called.
     */
    private SQLiteDatabase db = null;

    public BeSOH(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        this.db = db;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        this.db = db;
    }

    protected SQLiteDatabase getDb() {
        return db != null && db.isOpen() ? db : getWritableDatabase();
    }

    public Cursor query(String sql) {
        return query(sql, false);
    }

    /** Runs a select, logging it and its rows (DBD) when doLog is set. */
    public Cursor query(String sql, boolean doLog) {
        return query(sql, null, doLog);
    }

    private Cursor query(String sql, Object[] bindArgs, boolean doLog) {
        Cursor c = DBD.rawQuery(getDb(), sql, bindArgs, doLog, doLog);
        c.moveToFirst();
        return c;
    }

    /** The first column of the first row, 0 when there is no row. */
    public int getInt(String sql) {
        Cursor c = query(sql);
        int ret = c.getCount() > 0 ? c.getInt(0) : 0;
        c.close();
        return ret;
    }

    public Cursor getRow(String table, int id) {
        return query("SELECT * FROM " + table + " WHERE id=?", new Object[] { id }, false);
    }

    public long insert(String table, ContentValues values) {
        return getDb().insert(table, null, values);
    }

    public int update(String table, String id, ContentValues values) {
        return getDb().update(table, values, "id=?", new String[] { id });
    }

    public int delete(String table, String id) {
        return getDb().delete(table, "id=?", new String[] { id });
    }

    /** Inserts the row unless one with all these column values exists already. */
    public void insertIfNotExists(String table, ContentValues values) {
        List<Object> args = new ArrayList<>();
        String where = where(values, args);
        Cursor c = query("SELECT COUNT(*) FROM " + table + " WHERE " + where, args.toArray(), false);
        boolean exists = c.getInt(0) > 0;
        c.close();
        if (!exists)
            insert(table, values);
    }

    /** The values as a WHERE condition, "col1='a' AND col2=2", with the values quoted as SQL literals. */
    public String join(ContentValues values) {
        return where(values, null);
    }

    /** With args, the values become "?" parameters added to args; without, SQL literals. */
    private static String where(ContentValues values, List<Object> args) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : values.valueSet()) {
            if (sb.length() > 0)
                sb.append(" AND ");
            sb.append(e.getKey()).append('=');
            if (args != null) {
                sb.append('?');
                args.add(e.getValue());
            } else if (e.getValue() instanceof Number)
                sb.append(e.getValue());
            else
                DatabaseUtils.appendEscapedSQLString(sb, String.valueOf(e.getValue()));
        }
        return sb.toString();
    }

    public static long getLong(Cursor c, String column) {
        return c.getLong(c.getColumnIndexOrThrow(column));
    }
}
