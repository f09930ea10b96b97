package com.solvelin.appsupport.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Math helper.
 */
public class MH {

    /**
     * Rounded half up to the given count of decimals.
     */
    public static double round(double value, int decimals) {
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Where value lies between min (0) and max (1).
     */
    public static double getValuePercent(double value, double min, double max) {
        return (value - min) / (max - min);
    }

    /**
     * The value at fraction percent (0..1) of the way from min to max.
     */
    public static double getPercentValue(double percent, double min, double max) {
        return min + percent * (max - min);
    }

    /**
     * The count of decimals the value is written with, e.g. 2.5 gives 1, 10 gives 0.
     */
    public static int getDecimalsCount(double value) {
        return Math.max(0, BigDecimal.valueOf(value).stripTrailingZeros().scale());
    }

    /**
     * Without a trailing ".0" or an exponent, e.g. 2.0 gives "2", 0.0001 gives "0.0001".
     */
    public static String toString(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /**
     * Whether all bits of bit are set in value.
     */
    public static boolean containsBit(int value, int bit) {
        return (value & bit) == bit;
    }
}
