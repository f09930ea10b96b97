/*
 * Holds a color as hue, saturation and value in a three-element float array, plus a separate
 * integer alpha. It converts to and from packed ARGB ints through Android's Color helpers. Setters
 * change the stored values in place and do not clamp them, so getColor passes whatever is stored
 * to Color.HSVToColor. Equality and hashing use both the array contents and alpha.
 */
package com.solvelin.appsupport.components.colorpicker;

import android.graphics.Color;

import com.zalvotec.debug.DO;

import java.util.Arrays;
import java.util.Objects;

/**
 * Color in HSV + alpha channel representation
 */
public class HSVA {

    /**
     * Index 0 is hue, 1 saturation and 2 value, which is the layout Color.colorToHSV and
     * Color.HSVToColor read and write.
     */
    private final float[] hsv = new float[3];

    private int alpha;

    public HSVA(float hue, float saturation, float value, int alpha) {
        this.alpha = alpha;
        hsv[0] = hue;
        hsv[1] = saturation;
        hsv[2] = value;
    }

    public HSVA(int colorARGB) {
        // colorToHSV fills hsv in place and drops alpha, so alpha is read separately on the next
        // line.
        Color.colorToHSV(colorARGB, hsv);
        this.alpha = Color.alpha(colorARGB);
    }

    public int getColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    public float getHue() {
        return hsv[0];
    }

    public float getSaturation() {
        return hsv[1];
    }

    public float getValue() {
        return hsv[2];
    }

    public int getAlpha() {
        return alpha;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HSVA hsva = (HSVA) o;
        // Arrays.equals compares the float elements exactly, so two colors that differ only by a
        // tiny rounding difference are unequal.
        return alpha == hsva.alpha && Arrays.equals(hsv, hsva.hsv);
    }

    @Override
    public int hashCode() {
        // Mixes alpha and the array contents in the usual 31-multiplier way, which keeps hashCode
        // consistent with equals.
        int result = Objects.hash(alpha);
        result = 31 * result + Arrays.hashCode(hsv);
        return result;
    }

    @Override
    public String toString() {
        return DO.d(this) + "{" +
                "hsv=" + Arrays.toString(hsv) +
                ", alpha=" + alpha +
                '}';
    }

    public void setHue(float hue) {
        hsv[0] = hue;
    }

    public void setSaturation(float saturation) {
        hsv[1] = saturation;
    }

    public void setValue(float value) {
        hsv[2] = value;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }
}
