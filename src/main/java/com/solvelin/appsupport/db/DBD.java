/*
 * Runs SQLite queries through rawQuery and, on request, passes the statement, its bind arguments,
 * its run time and a fixed-width table of the resulting cursor to D. d executes a query only to
 * show it and then closes that cursor, while rawQuery returns a fresh cursor that the caller must
 * close. With doLog on, the same SELECT is therefore executed twice. debugCursor sizes columns
 * from getColumnType and reads cells with getRowValue. getTablesNames and debugAllTables walk
 * sqlite_master to dump each table except android_metadata and sqlite_sequence.
 */
package com.solvelin.appsupport.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.D;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Debug logging helpers for SQLite queries and cursors
 */
public class DBD {


    /**
     * Converts each bind argument to a String with toString, keeping the order, because
     * SQLiteDatabase.rawQuery takes only String selection args. A null array stays null, which
     * rawQuery takes as no arguments.
     */
    public static String[] getBindArgs(Object[] bindArgs) {

        if(bindArgs==null)
            return null;

        String[] ret = new String[bindArgs.length];
        for (int i=0; i<bindArgs.length; i++)
            ret[i] = bindArgs[i].toString();
        return ret;
    }


    /** Debug log a query */
    static public void d(SQLiteDatabase db, String sql) {
        d(db, sql, null);
    }


    public static void d(SQLiteDatabase db, String sql, Object[] bindArgs) {

        D.i("----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------");
        D.i((sql.contains("\n")?"\n":"")+sql);
        long s = System.currentTimeMillis();
        Cursor c = rawQuery(db, sql, bindArgs, false, false);
        // Elapsed milliseconds are divided by 1000f, so 1234 ms reads [1.234sec]. The time covers
        // only the rawQuery call, not the row output below.
        D.i("["+(System.currentTimeMillis()-s)/1000f+"sec]");
        debugCursor(c);
        c.close();
    }

    /** Run database select query but also log if specified. */
    public static Cursor rawQuery(SQLiteDatabase db, String sql, Object[] bindArgs, boolean doLog, boolean logWhichCaller) {

        if(doLog) {
            // The prefix check is case-sensitive and runs on the raw string, so "select ..." or
            // SQL starting with a newline still runs but produces no debug output.
            if(sql.startsWith("SELECT") || sql.startsWith(" SELECT") || sql.startsWith("EXPLAIN")) {
                if(logWhichCaller)
                    D.printOutsideCallers(0);

                if(bindArgs!=null)
                    D.w("bindArgs="+Arrays.toString(bindArgs));

                d(db, sql, bindArgs);
            }
        }

        // This runs whatever doLog is. When logging was on, d above has already executed and
        // closed its own copy of this query.
        return db.rawQuery(sql, getBindArgs(bindArgs));
    }


    /** Debug log a cursor fields and rows */
    static public void debugCursor(Cursor c) {

        D.printOutsideCallers(0);
        if(c==null) {
            D.i("cursor="+c);
            return;
        }

        // Moving to the first row makes getColumnType read types from that row, and the do-while
        // below starts there.
        c.moveToFirst();

        int limit = 1000;

        // Width is 25 for STRING columns, 10 otherwise, and 100 for a column named detail. On an
        // empty cursor getColumnType gives "?", so every column except detail gets 10.
        int[] colLengths = new int[c.getColumnCount()];
        for (int i=0; i<c.getColumnCount(); i++) {
            int currentColLen = 0;
            currentColLen = getColumnType(c, i).equals("STRING") ? 25 : 10;
            if(c.getColumnName(i).equals("detail"))
                currentColLen = 100;
            colLengths[i] = currentColLen;
        }

        String txt = "";
        for (int i=0; i<c.getColumnCount(); i++) {
            txt+=AH.fixedRight(c.getColumnName(i), colLengths[i])+", ";
        }
        // The header line starts with the row count padded to 5, e.g. "12r", followed by the
        // column names.
        D.i(AH.fixedRight(c.getCount() + "r", 5) +": "+txt);

        txt = "";
        for (int i=0; i<c.getColumnCount(); i++) {
            txt+=AH.fixedRight(getColumnType(c, i), colLengths[i])+", ";
        }
        D.i(AH.fixedRight("", 5)+": "+txt);

        if(c.getCount()>0) {
            int l = 0;
            do {
                txt = "";
                for (int i=0; i<c.getColumnCount(); i++) {
                    txt+=AH.fixedRight(getRowValue(c, i), colLengths[i])+", ";
                }
                D.d("Row "+l+": "+txt);
                // l counts printed rows. After the 1000th row the loop stops with a marker line
                // instead of moving on.
                if(++l>=limit) {
                    D.d("................more rows................");
                    break;
                }
            } while(c.moveToNext());
        }
        D.i("----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------");
    }


    /**
     * Get column type
     * @param c Cursor
     * @param colIndex Column
     * @return Column type
     */
    static public String getColumnType(Cursor c, int colIndex) {

        String ret = null;
        // Types are read at the cursor's current row, so a column that is NULL in that row reports
        // NULL even if later rows hold strings. Unknown type codes give "??" and a cursor with no
        // rows gives "?".
        if(c.getCount()>0) {
            int type = c.getType(colIndex);

            if(type==Cursor.FIELD_TYPE_BLOB) ret="BLOB";
            else if(type==Cursor.FIELD_TYPE_FLOAT) ret="FLOAT";
            else if(type==Cursor.FIELD_TYPE_INTEGER) ret="INTEGER";
            else if(type==Cursor.FIELD_TYPE_NULL) ret="NULL";
            else if(type==Cursor.FIELD_TYPE_STRING) ret="STRING";
            else ret = "??";
        }
        else {
            ret = "?";
        }

        return ret;
    }



    /** Get row value */
    static private String getRowValue(Cursor c, int i) {

        String ret = null;

        // getString is tried first. If it throws, the blob length is shown instead, e.g. "[16b]"
        // for 16 bytes, and if that also throws the cell reads "ERR reading". A null result is
        // shown as "?nul?".
        try { ret = c.getString(i); }
        catch (Throwable e) {
            try { ret = "["+c.getBlob(i).length+"b]"; }
            catch (Throwable e1) { ret = "ERR reading"; }
        }
        if(ret==null) {
            ret = "?nul?";
        }

        return ret;
    }



    /** Get SQLite tables */
    public static ArrayList<String> getTablesNames(SQLiteDatabase db) {

        ArrayList<String> ret = new ArrayList();
        Cursor c = DBD.rawQuery(db, "SELECT name FROM sqlite_master WHERE type='table'", null, false, false);

        // android_metadata and sqlite_sequence are bookkeeping tables kept by Android and SQLite,
        // not app data.
        while(c.moveToNext()) {
            String tbl_name = c.getString(0);
            if(tbl_name.equals("android_metadata"))
                continue;
            if(tbl_name.equals("sqlite_sequence"))
                continue;
            ret.add(tbl_name);
        }
        c.close();

        return ret;
    }



    public static void debugAllTables(SQLiteDatabase db, int maxRows) {
        D.printOutsideCallers(0);
        for (String tableName : getTablesNames(db)) {
            // doLog is true, so the output comes from rawQuery's logging path and the returned
            // cursor is only closed. The LIMIT clause caps each table at maxRows.
            Cursor c = DBD.rawQuery(db, "SELECT * FROM "+tableName+" LIMIT "+maxRows, null, true, false);
            c.close();
        }
    }
}
