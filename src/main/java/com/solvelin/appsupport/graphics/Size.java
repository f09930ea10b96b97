/*
 * Holds a mutable integer width and height; each shorter constructor passes its values to the
 * two-int constructor, so a single int gives a square and a Point or Rect gives its own extent.
 */
package com.solvelin.appsupport.graphics;

import android.graphics.Point;
import android.graphics.Rect;

public class Size {

    public int width, height;

    public Size(int wh) {
        this(wh, wh);
    }

    /** @param size x, y = width, height */
    public Size(Point size) {
        this(size.x, size.y);
    }

    public Size(Rect rect) {
        this(rect.width(), rect.height());
    }

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public boolean isEmpty() {
        // A size counts as empty if either side is zero, so 0x50 is empty while negative sizes
        // such as -1x5 are not.
        return width == 0 || height == 0;
    }

    @Override
    public String toString() {
        return String.format("{Size %dx%d}", width, height);
    }
}
