package com.solvelin.appsupport.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import androidx.annotation.StringRes;

import com.zalvotec.helpers.Str;

/**
 * Resources that return a user's translation override from the default shared preferences before
 * the bundled string. The wrapped resources are kept in step on configuration changes.
 */
public class BaseResources extends Resources {
    public Resources mSuperResources;
    protected Context mContext;

    // region ...[CONSTRUCTORS]
    /** Constructor */
    public BaseResources(AssetManager assets, Resources res, Context context) {
        super(assets, res.getDisplayMetrics(), res.getConfiguration());
        this.mSuperResources = res;
        this.mContext = context;
    }
    // endregion

    // region ...CUSTOM FUNCTIONALITIES
    /** Gets the string without the user's translation override when the context uses {@link BaseResources},
     * else {@link Resources#getString(int)}.
     */
    public static String getAppTranslatedString(Context context, @StringRes int resId) {
        Resources r = context.getResources();
        if (r instanceof BaseResources)
            return ((BaseResources) r).getText(resId, true).toString();
        else
            return r.getString(resId);
    }

    /** Get default language translation.<br>
     * If {@code raw=false} but translation preference-override was not set by user, return default translation.
     * @param resId
     * @param raw {@code false}-> check override in preferences | {@code true}-> just return get default translation
     */
    public CharSequence getText(@StringRes int resId, boolean raw) throws NotFoundException {
        if (raw)
            return super.getText(resId);

        // language override
        String resName = getResourceEntryName(resId);
        String tr = null;
        // Load the saved translation override for the current language.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Only the language part of the locale is used, so regional variants of one language share
        // the same override key.
        String languageCode = mSuperResources.getConfiguration().locale.getLanguage();
        String key = LG.getTranslationPreferenceKeyFromResourceName(languageCode, resName);
        tr = pref.getString(key, null);
        // The override is a plain String, so any styling in the bundled text is lost.
        if (tr != null) {
            return tr;
        }

        // default translation
        return super.getText(resId);
    }

    /** Gets text, checking the user's translation override first
     * @param resId
     */
    @Override
    public CharSequence getText(@StringRes int resId) throws NotFoundException {
        // All plain getText calls go through the override check.
        return getText(resId, false);
    }
    // endregion

    @Override
    public void updateConfiguration(Configuration config, DisplayMetrics metrics) {
        // The base class's configuration is updated first, then the wrapped resources, so both see
        // the same locale.
        super.updateConfiguration(config, metrics);
        // null while the super constructor runs
        Resources superResources = this.mSuperResources;
        if (superResources != null) {
            superResources.updateConfiguration(config, metrics);
        }
    }

    @Override
    public String getString(@StringRes int resId, Object... formatArgs) throws NotFoundException {
        // Any failure, including bad format arguments, is rethrown as an Error carrying the
        // resource name, language and arguments. An Error passes through catch (Exception) blocks.
        try {
            return super.getString(resId, formatArgs);
        } catch (Throwable e) {
            String resName = AH.getResourceEntryName(mContext, resId);
            String languageCode = getConfiguration().locale.getLanguage();
            String args = Str.join(",", formatArgs);
            throw new Error("Error translating resName=" + resName + ", langCode=" + languageCode + ", args=" + args, e);
        }
    }
}
