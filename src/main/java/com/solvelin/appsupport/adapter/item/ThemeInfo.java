package com.solvelin.appsupport.adapter.item;

import android.content.Context;
import android.os.Build;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ATR;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.debug.D;

import java.util.ArrayList;

/**
 * ThemeInfo describes a theme by its resource name, display name and main colors. It extends Item class.
 */
public class ThemeInfo extends Item {
    /**
     * String representing the resource name of the theme (its style, e.g. "App.Spring").
     */
    public String resourceId;
    /**
     * Integer representing the primary color of the theme.
     */
    public int colorPrimary;
    /**
     * Integer representing the primary container color of the theme.
     */
    public int colorPrimaryContainer;
    /**
     * Integer representing the surface color of the theme.
     */
    public int colorSurface;
    /**
     * Integer representing the on surface variant color of the theme.
     */
    public int colorOnSurfaceVariant;

    /**
     * String representing the resource id of the default theme.
     */
    public static String defaultThemeResourceId;
    /**
     * Boolean indicating whether the current theme is a dark theme.
     */
    public static boolean isDarkTheme;

    /**
     * A list of theme infos.
     */
    public static ArrayList<ThemeInfo> themes = new ArrayList<ThemeInfo>();
    /**
     * An array of theme infos.
     */
    public static ThemeInfo[] themesInfos = null;
    /**
     * An array of theme names.
     */
    public static String[] themesNames = null;
    /**
     * An array of theme resource ids.
     */
    public static String[] themesResourceIds = null;

    /**
     * Runnable1 to initialize the list of themes.
     */
    public static Runnable1<Context> themesListInitialiser =
            new Runnable1<Context>() {
                /**
                 * This method initializes the list of themes depending on the API level.
                 * If the API level is >= 31, it adds a default theme.
                 * Then, it adds a list of themes with different colors.
                 * */
                @Override
                public void run(Context context) {
                    // Each run replaces the list with a new one, so calling it again does not
                    // duplicate entries. The order added here becomes the array order built by
                    // updateThemesInfo.
                    themes = new ArrayList<ThemeInfo>();
                    // "App.Default" is offered only on API 31 and above.
                    if(Build.VERSION.SDK_INT >= 31) {
                        themes.add(new ThemeInfo("App.Default", "Default"));
                    }

                    // Every resource name here must resolve through AH.getThemeResId, or
                    // updateThemesInfo logs the theme name and rethrows.
                    themes.add(new ThemeInfo("App.Spring", "Spring"));
                    themes.add(new ThemeInfo("App.Summer", "Summer"));
                    themes.add(new ThemeInfo("App.Autumn", "Autumn"));
                    themes.add(new ThemeInfo("App.Winter", "Winter"));

                    // Each color comes as an App theme and a Material theme; the Material one is
                    // labeled with the " Max" suffix.
                    themes.add(new ThemeInfo("App.Red", "Red"));
                    themes.add(new ThemeInfo("Material.Red", "Red Max"));

                    themes.add(new ThemeInfo("App.Pink", "Pink"));
                    themes.add(new ThemeInfo("Material.Pink", "Pink Max"));

                    themes.add(new ThemeInfo("App.Purple", "Purple"));
                    themes.add(new ThemeInfo("Material.Purple", "Purple Max"));

                    themes.add(new ThemeInfo("App.Blue", "Blue"));
                    themes.add(new ThemeInfo("Material.Blue", "Blue Max"));

                    themes.add(new ThemeInfo("App.Teal", "Teal"));
                    themes.add(new ThemeInfo("Material.Teal", "Teal Max"));

                    themes.add(new ThemeInfo("App.Green", "Green"));
                    themes.add(new ThemeInfo("Material.Green", "Green Max"));

                    themes.add(new ThemeInfo("App.Lime", "Lime"));
                    themes.add(new ThemeInfo("Material.Lime", "Lime Max"));

                    themes.add(new ThemeInfo("App.Yellow", "Yellow"));
                    themes.add(new ThemeInfo("Material.Yellow", "Yellow Max"));

                    themes.add(new ThemeInfo("App.Orange", "Orange"));
                    themes.add(new ThemeInfo("Material.Orange", "Orange Max"));

                    themes.add(new ThemeInfo("App.Gray", "Gray"));
                }
            };

    /**
     * Constructs a new ThemeInfo object with the given resource name and name.
     *
     * @param resourceName the resource name of the theme
     * @param name the name of the theme
     */
    public ThemeInfo(String resourceName, String name) {
        this.resourceId = resourceName;
        this.name = name;
    }

    /**
     * Returns the color of a given attribute in a theme.
     *
     * @param context the context of the application
     * @param themeResid the resource id of the theme
     * @param attrResid the resource id of the attribute
     * @return the color of the given attribute in the theme
     */
    private static int getThemeColor(Context context, int themeResid, int attrResid) {
        // The attribute is resolved against the theme given by themeResid, not against the
        // context's own theme.
        return ATR.getColor(context, AH.getTheme(context, themeResid), attrResid);
    }

    /**
     * Updates the theme information for the application.
     * @param context the context of the application
     * @throws Throwable If the color is not found for the theme.
     */
    public static void updateThemesInfo(Context context) {
        // Precondition: themesListInitialiser must have filled themes first. An empty list gives
        // three arrays of length 0.
        int themesCount = themes.size();
        // The first listed theme is the default, as AH.validateTheme also falls back to it.
        if (themesCount > 0)
            defaultThemeResourceId = themes.get(0).resourceId;

        // Initialize arrays
        themesInfos = new ThemeInfo[themesCount];
        // The three arrays are parallel, so index i describes the same theme in each. On API 31+
        // index 0 is "App.Default" / "Default"; below that it is "App.Spring" / "Spring".
        themesNames = new String[themesCount];
        themesResourceIds = new String[themesCount];

        int index = 0;
        for (ThemeInfo themeInfo : themes) {

            String resourceName = themeInfo.resourceId;

            // Add to arrays
            themesInfos[index] = themeInfo;
            themesNames[index] = themeInfo.name;
            themesResourceIds[index] = resourceName;

            // Colors are written into the ThemeInfo objects shared with themes and themesInfos, so
            // every holder of those references sees them.
            try {
                // Set colors
                int themeResid = AH.getThemeResId(context, resourceName);
                themeInfo.colorPrimary = getThemeColor(context, themeResid, R.attr.colorPrimary);
                themeInfo.colorPrimaryContainer = getThemeColor(context, themeResid,
                        R.attr.colorPrimaryContainer);
                themeInfo.colorSurface = getThemeColor(context, themeResid,
                        R.attr.colorSurface);
                themeInfo.colorOnSurfaceVariant = getThemeColor(context,
                        themeResid, R.attr.colorOnSurfaceVariant);
                // index advances only after all four colors resolve. On a failure the arrays
                // already hold this theme and the earlier ones.
                ++index;
            } catch (Throwable e) {
                D.e("Color not found for theme="+themeInfo.name);
                // Rethrown after logging, so the caller sees which theme failed. Later themes keep
                // whatever colors they had.
                throw e;
            }
        }
    }

    /**
     * Returns a string representation of the ThemeInfo object.
     * @return a string representation of the ThemeInfo object
     */
    @Override
    public String toString() {
        // Returns the display name rather than resourceName, so lists show "Red Max" and not
        // "Material.Red".
        return name;
    }
}
