package com.solvelin.appsupport.db;

import android.content.ContentValues;

/**
 * Fluent builder of ContentValues: new CV().p("name", "x").p("type", 1).g()
 */
public class CV {

    private final ContentValues cv = new ContentValues();

    /** Puts a value; integers stay numbers, anything else is stored as its string. */
    public CV p(String key, Object value) {
        if (value instanceof Integer)
            cv.put(key, (Integer) value);
        else
            cv.put(key, String.valueOf(value));
        return this;
    }

    /** The built values. */
    public ContentValues g() {
        return cv;
    }
}
