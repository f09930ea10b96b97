package com.solvelin.appsupport.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.TranslationItem;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Language helper: the app's language and the keys of the user's translations.
 */
public class LG {

    /**
     * The locale of the context's resources becomes langCode, e.g. "de" or "pt-BR".
     */
    public static void setContextLanguage(Context context, String langCode) {
        Resources res = context.getResources();
        Configuration conf = new Configuration(res.getConfiguration());
        conf.setLocale(Locale.forLanguageTag(langCode.replace('_', '-')));
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    /**
     * The preference key of the user's translation of string name into lang: "ut_" + lang + "_" + name.
     */
    public static String getTranslationPreferenceKey(String lang, String name) {
        return "ut_" + lang + "_" + name;
    }

    /**
     * The same key, for a string resource's entry name (a translation's name is its resource name).
     */
    public static String getTranslationPreferenceKeyFromResourceName(String lang, String resName) {
        return getTranslationPreferenceKey(lang, resName);
    }

    /**
     * The app's translatable strings (those named "t_...") with their English text. The string
     * resources of the app are read one id after the other from the first of their type.
     */
    public static ArrayList<TranslationItem> getEnglishTranslatableStrings(Context context) {
        Configuration conf = new Configuration(context.getResources().getConfiguration());
        conf.setLocale(Locale.ENGLISH);
        Resources english = context.createConfigurationContext(conf).getResources();

        ArrayList<TranslationItem> items = new ArrayList<>();
        // A resource id is 0xPPTTEEEE: package, type, entry.
        int firstStringId = R.string.t_Ok & 0xffff0000;
        for (int resId = firstStringId; ; resId++) {
            String name;
            try {
                name = english.getResourceEntryName(resId);
            } catch (Resources.NotFoundException e) {
                break;
            }
            if (name.startsWith("t_"))
                items.add(new TranslationItem(name, resId, english.getString(resId)));
        }
        return items;
    }
}
