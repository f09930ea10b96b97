/*
 * Builds debug strings for views, layout params, SAX attributes, text, arrays and stacks, and
 * passes intent and URI fields to D.w one line each. Each method works alone, and no state is
 * shared between calls.
 */
package com.solvelin.appsupport.helper;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvotec.debug.D;

import java.util.Arrays;
import java.util.Stack;

import org.xml.sax.Attributes;

public class AD {

    public static String debugSize(View v) {

        // WH is the laid-out size and MWH the result of the last measure pass, so the two can
        // differ until layout has run.
        String s = "WH=" + v.getWidth() + "-" + v.getHeight();
        s += ", MWH=" + v.getMeasuredWidth() + "-" + v.getMeasuredHeight();
        // MS holds the too-small state bits of both dimensions, and MWHS keeps those bits in the
        // high byte of each value, so MWHS exceeds MWH when a dimension was measured too small.
        s += ", MS=" + v.getMeasuredState();
        s += ", MWHS=" + v.getMeasuredWidthAndState() + "-" + v.getMeasuredHeightAndState();
        // MinimumWH comes from View, while MinWH below comes from TextView, which reports -1 when
        // the minimum was set in ems.
        s += ", MinimumWH=" + v.getMinimumWidth() + "-" + v.getMinimumHeight();

        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            s += ", MinWH=" + tv.getMinWidth() + "-" + tv.getMinHeight();
            s += ", MaxWH=" + tv.getMaxWidth() + "-" + tv.getMaxHeight();
        }

        // A view without a parent has null layout params; debugLayoutParams then returns null, and
        // the text ends in "lp=null".
        s += ", lp=" + debugLayoutParams(v.getLayoutParams());

        return s;
    }

    public static String debugLayoutParams(ViewGroup.LayoutParams lp) {
        if (lp == null)
            return null;
        // Negative values here are the constants MATCH_PARENT (-1) and WRAP_CONTENT (-2), not
        // sizes.
        String s = "WH=" + lp.width + "x" + lp.height;
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams llp = (ViewGroup.MarginLayoutParams) lp;
            s += ", ltrbMargin=" + llp.leftMargin + "x" + llp.topMargin + "|" + llp.rightMargin + "x" + llp.bottomMargin;
            // Start and end margins follow layout direction, so in right-to-left layouts they
            // mirror the left and right margins.
            s += ", seMargin=" + llp.getMarginStart() + "x" + llp.getMarginEnd();
        }
        return s;
    }

    /**
     * Prints the attribute count, then name, type, value and namespace URI for each one, so one
     * attribute gives "1[{nm=..., ty=..., v=..., uri=...}, ]" with a trailing separator.
     */
    public static String deb(Attributes attrs) {
        int ll = attrs.getLength();
        String s = "" + ll + "[";
        for (int i = 0; i < ll; i++)
            s += "{nm=" + attrs.getQName(i) + ", ty=" + attrs.getType(i) + ", v=" + attrs.getValue(i) + ", uri=" + attrs.getURI(i) + "}, ";
        return s + "]";
    }

    // region ...INTENT
    /** Print intent data */
    public static void deb(String varName, Intent intent) {
        // Only this first line copes with a null intent; the next call dereferences it, so callers
        // must pass a non-null Intent.
        D.w(varName + "=" + intent);
        D.w(".getAction()=" + intent.getAction());
        D.w(".getDataString()=" + intent.getDataString());
        D.w(".getData()=" + intent.getData());
        // Intent.getIdentifier exists only from API 29, so older devices skip this line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            D.w(".getIdentifier()=" + intent.getIdentifier());
        D.w(".getPackage()=" + intent.getPackage());
        D.w(".getScheme()=" + intent.getScheme());
        D.w(".getType()=" + intent.getType());

        D.w(".describeContents()=" + intent.describeContents());
        // filterHashCode covers only the fields that filter matching compares, so two intents with
        // different extras can share it.
        D.w(".filterHashCode()=" + intent.filterHashCode());
        D.w(".getClipData()=" + intent.getClipData());
        D.w(".getComponent()=" + intent.getComponent());
        D.w(".getFlags()=" + intent.getFlags());
        D.w(".getSelector()=" + intent.getSelector());

        D.w(".getCategories()=" + intent.getCategories());
        D.w(".getExtras()=" + intent.getExtras());
    }

    /** Print uri parts */
    public static void deb(String varName, Uri uri) {

        D.w(varName + "=" + uri);
        // A null Uri prints "name=null" and nothing else.
        if (uri != null) {

            D.w("getScheme=" + uri.getScheme());

            // getPort gives -1 when the URI names no port.
            D.w("getPort=" + uri.getPort());
            D.w("getAuthority=" + uri.getAuthority());
            D.w("getHost=" + uri.getHost());

            D.w("getPath=" + uri.getPath());

            D.w("getFragment=" + uri.getFragment());

            D.w("getQuery=" + uri.getQuery());
            D.w("getLastPathSegment=" + uri.getLastPathSegment());

            D.w("getSchemeSpecificPart=" + uri.getSchemeSpecificPart());
            D.w("getUserInfo=" + uri.getUserInfo());
        }

    }
    // endregion

    // region ...TEXT
    /** Length prefix, then the quoted text with escaped newlines, shrunk to 1000 chars */
    public static String getTextDebug(String text) {
        // The length counts the text before escaping, so "a\nb" gives the prefix [3] even though
        // the escaped body "a\\nb" is four characters long.
        String s = "[" + text.length() + "]\"";
        return s + AH.shrink(text.replace("\n", "\\n") + "\"", 1000);
    }
    // endregion

    // region ...ARRAY
    public static String getByteArrayDebug(byte[] array) {
        if (array == null)
            return null;
        // The length is prefixed with no separator, so {1, 2} gives "2[1, 2]", and a null array
        // gives null instead of throwing.
        return array.length + Arrays.toString(array);
    }

    public static String getCharArrayDebug(char[] array) {
        if (array == null)
            return null;
        return array.length + Arrays.toString(array);
    }

    public static String getIntArrayDebug(int array[]) {
        if (array == null)
            return null;
        return array.length + Arrays.toString(array);
    }

    public static String getFloatArrayDebug(float[] array) {
        if (array == null)
            return null;
        return array.length + Arrays.toString(array);
    }

    public static String getObjectArrayDebug(Object[] array) {
        if (array == null)
            return null;
        // Elements print through their own toString, so a nested array shows as a type and hash
        // code, not its contents.
        return array.length + Arrays.toString(array);
    }
    // endregion

    // region ...STACK
    /** Stack */
    public static String deb(Stack<?> stack) {
        // Indices run from the bottom of the stack, because Stack.get follows insertion order, so
        // pushing a then b gives "2[0:a; 1:b; ]".
        String s = stack.size() + "[";

        for (int i = 0; i < stack.size(); i++)
            s += i + ":" + stack.get(i) + "; ";

        return s + "]";
    }
    // endregion
}
