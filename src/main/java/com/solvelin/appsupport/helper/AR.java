package com.solvelin.appsupport.helper;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;

public class AR {

    // region ...STRING
    /** Get string decoded with default charset
     * @param array
     * @return default-charset {@code String(array)} or {@code null} if array is null
     */
    public static String getString(byte[] array) {
        if (array == null)
            return null;
        // A null charset name selects the platform default charset in the overload below.
        return getString(array, null);
    }


    /** Get string decoded with charset {@code charsetName}
     * @param array
     * @param charsetName charset optional, default charset if null or invalid
     * @return {@code String(array, charset)} or {@code null} if array is null
     */
    public static String getString(byte[] array, String charsetName) {
        if (array == null)
            return null;
        else
            try {
                // An unsupported charset name is caught below and falls back to the default
                // charset after the stack trace is printed.
                if (charsetName != null)
                    return new String(array, charsetName);
                else
                    return new String(array, Charset.defaultCharset());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new String(array);
            }
    }

    /** Find object's string representation.
     * <br> - Array of bytes is interpreted as a byte-array
     * <br> - An object is interpreted as {@code String.valueOf(object)}
     * @param objarray string or bytes
     * @return
     */
    public static String getString(Object objarray) {
        // Only byte[] is decoded. A null argument gives the text "null" via String.valueOf, not
        // null.
        if (objarray instanceof byte[])
            return getString((byte[]) objarray);
        else
            return String.valueOf(objarray);
    }
    // endregion

    // region ...INDEXOF
    public static int indexOf(String[] array, String str) {
        // Matches ignoring case and returns the first hit. Elements must not be null; a null str
        // never matches.
        for (int i = 0; i < array.length; i++) {
            if (array[i].equalsIgnoreCase(str))
                return i;
        }
        return -1;
    }


    public static int indexOf(CharSequence[] array, CharSequence str) {
        for (int i = 0; i < array.length; i++) {
            // Both sides are compared as strings ignoring case, so neither the elements nor str
            // may be null.
            if (array[i].toString().equalsIgnoreCase(str.toString()))
                return i;
        }
        return -1;
    }


    public static int indexOf(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value)
                return i;
        }
        return -1;
    }
    // endregion

    /** Appends the specified element to the end of this array. */
    public static String[] addToArray(String[] array, String value) {
        // Returns a new, one-longer array and leaves the argument unchanged, so callers must use
        // the result. Each call copies the whole array.
        array = Arrays.copyOf(array, array.length + 1);
        array[array.length - 1] = value;
        return array;
    }
}
