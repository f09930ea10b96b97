package com.solvelin.appsupport.activity;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.javax.genericclasses.GenericClasses;
import com.solvelin.ads.AdType;
import com.solvelin.appsupport.activity.state.BaseApplicationState;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.LG;
import com.zalvotec.ads.FullscreenAd;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * Application that keeps the state of its activities (S, the second generic argument's class) in
 * a file, so it outlives them and a restarted process recovers it; also the settings the
 * activities share (theme, privacy-policy consent) and the start of analytics.
 */
public class BaseApplication<S extends BaseApplicationState> extends Application {

    public static final String PREFS_PP_CONSENT_KEY = "sett_pp_consent";
    public static final String PREFS_ENABLE_ANALYTICS_KEY = "sett_enableanalytics";
    private static final String PREFS_PERSIST_UNIQUE_ID_KEY = "persistence_unique_id";

    public S state;

    /** Theme name of the activities, as AH.setTheme() applied it. */
    public String settTheme;
    /** Style resource of settTheme. */
    public int settThemeResid;
    /** The user accepted the privacy policy on the consent screen. */
    public boolean settHasPPConsent;
    /** The process's activities (the ad SDK's too) started and not stopped: none while the app is in the background. */
    public int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences settings = getSettings();
        settHasPPConsent = settings.getBoolean(PREFS_PP_CONSENT_KEY, false);
        initLanguages(settings);
        // analytics only as the user chose; A itself keeps it off on debug builds and test devices
        ArrayList<String> providers = new ArrayList<>();
        providers.add("FIREBASE_ANALYTICS");
        A.contextStart(this, providers, settings.getBoolean(PREFS_ENABLE_ANALYTICS_KEY, true));
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    } //END.onCreate()

    public SharedPreferences getSettings() {
        return AH.getSettings(this);
    }

    public void updatePPConsent(boolean consent) {
        settHasPPConsent = consent;
        AH.saveSetting(this, PREFS_PP_CONSENT_KEY, consent);
    }

    ///////////////////////////////// LANGUAGE //////////////////////////////////////

    public static final String PREFS_LANGUAGE_KEY = "sett_language";

    /** Code of the app's language, e.g. "de" or "pt_BR": the user's choice, else the device's language. */
    public String settLanguage;
    /** The languages of the device's locales by their code, each with its regional locales. */
    public HashMap<String, LocaleLanguage> availableLocaleLanguages = new HashMap<>();
    /** Codes of the languages the user has translations of (the preference keys "ut_<lang>_<name>"). */
    private final HashSet<String> userTranslatedLanguageCodes = new HashSet<>();

    /** A language (generalLocale, without region) and its regional locales. */
    public static class LocaleLanguage {
        public Locale generalLocale;
        public ArrayList<Locale> countriesLocales = new ArrayList<>();

        public LocaleLanguage(Locale generalLocale) {
            this.generalLocale = generalLocale;
        }
    }

    /** The app's language, put on the application's context when the user chose one, and the languages offered. */
    protected void initLanguages(SharedPreferences settings) {
        settLanguage = settings.getString(PREFS_LANGUAGE_KEY, null);
        if(settLanguage != null)
            LG.setContextLanguage(this, settLanguage);
        else
            settLanguage = getResources().getConfiguration().locale.getLanguage();
        for(Locale locale : Locale.getAvailableLocales()) {
            // plain language or language_REGION locales only
            if(locale.getLanguage().isEmpty() || !locale.getScript().isEmpty() || !locale.getVariant().isEmpty())
                continue;
            LocaleLanguage localeLanguage = availableLocaleLanguages.get(locale.getLanguage());
            if(localeLanguage == null)
                availableLocaleLanguages.put(locale.getLanguage(), localeLanguage = new LocaleLanguage(new Locale(locale.getLanguage())));
            if(!locale.getCountry().isEmpty())
                localeLanguage.countriesLocales.add(locale);
        }
        updateTranslatedLanguageCodes();
    } //END.initLanguages()

    /** Makes langCode the app's language: kept as the user's choice and put on the application's context. */
    public void setLanguageAndUpdateContext(String langCode) {
        settLanguage = langCode;
        AH.saveSetting(this, PREFS_LANGUAGE_KEY, langCode);
        LG.setContextLanguage(this, langCode);
    }

    public boolean isUserTranslatedLanguageCode(String langCode) {
        return userTranslatedLanguageCodes.contains(langCode);
    }

    /** Reads again which languages the user has translations of. */
    public void updateTranslatedLanguageCodes() {
        userTranslatedLanguageCodes.clear();
        for(String key : getSettings().getAll().keySet())
            if(key.startsWith("ut_")) {
                String[] parts = key.split("_", 4);
                String langCode = parts[1];
                if(parts.length == 4 && isCountryOfLanguage(parts[1], parts[2]))
                    langCode += "_" + parts[2];
                userTranslatedLanguageCodes.add(langCode);
            }
    } //END.updateTranslatedLanguageCodes()

    boolean isCountryOfLanguage(String language, String country) {
        LocaleLanguage localeLanguage = availableLocaleLanguages.get(language);
        if(localeLanguage != null)
            for(Locale locale : localeLanguage.countriesLocales)
                if(locale.getCountry().equals(country))
                    return true;
        return false;
    }

    ///////////////////////////////// STATE //////////////////////////////////////

    /**
     * The state, read from the state file or created on first use. A state file that can't be read
     * throws, and the state stays unset.
     */
    public S getState() {
        if(state == null)
            restoreOrCreateState();
        return state;
    }

    public S getStateIfAny() {
        return state;
    }

    public void restoreOrCreateState() {
        File stateFile = getStateFile();
        state = stateFile.exists() ? BaseApplicationState.<S>readStateFromFile(stateFile) : createState();
    } //END.restoreOrCreateState()

    /**
     * A new state of the class this application gives as S.
     */
    protected S createState() {
        try {
            return (S) GenericClasses.resolveRawArguments(BaseApplication.class, this)[0].newInstance();
        } catch(ReflectiveOperationException ex) {
            throw new RuntimeException(ex);
        }
    } //END.createState()

    /** Drops the state and its file, for a fresh one. */
    public void resetState() {
        D.w("state=" + state);
        getStateFile().delete();
        state = createState();
    } //END.resetState()

    /** Writes the state to its file. */
    public void persistState() {
        if(state != null)
            BaseApplicationState.writeStateToFile(state, getStateFile());
    } //END.persistState()

    public File getStateFile() {
        return new File(getFilesDir(), "state.obj");
    }

    /** Folder of the AutoPersistable files. */
    public File getPersistDir() {
        return new File(getFilesDir(), "persist");
    }

    /** A number not given before, also across restarts: persist files of earlier runs may still be read. */
    public synchronized int getNextPersistUniqueId() {
        int id = getSettings().getInt(PREFS_PERSIST_UNIQUE_ID_KEY, 0) + 1;
        getSettings().edit().putInt(PREFS_PERSIST_UNIQUE_ID_KEY, id).commit();
        return id;
    } //END.getNextPersistUniqueId()

    ///////////////////////////////// ADS //////////////////////////////////////

    /** The ad platforms whose ad codes the app gives (getAdCodeString()). */
    public enum AdsPlatformType {
        Admob
    }

    /** Loads and shows the full-screen ads; null until initAdManager(). */
    public FullscreenAd adManager;
    /** An interstitial ad follows the consent screen of a new install (DialogConsent). */
    public boolean hasInstallInterstitialAds = true;

    /** Prefix of the names of the string resources that hold the app's AdMob ad codes. */
    public String getAdmobCodePref() {
        return "admob_";
    }

    /**
     * The name of the string resource that holds the app's ad code of adType on the platform
     * (alternate: the type's second ad unit), or null for the platform's own resource.
     */
    public String getAdCodeString(AdsPlatformType adsPlatformType, AdType adType, boolean alternate) {
        return null;
    }

    public void initAdManager() {
        if(adManager == null)
            adManager = new FullscreenAd(this);
    }

    /**
     * What adManager is to show: an ad of adType; forced lets the platforms that show ads only when
     * forced (the self ads) stand in when AdMob has none; alternate takes the type's second ad unit.
     */
    public FullscreenAd.AdInfo getNewAdInfo(AdType adType, boolean forced, boolean alternate) {
        return new FullscreenAd.AdInfo(adType, forced, getAdCodeString(AdsPlatformType.Admob, adType, alternate));
    }

    /** Starts loading an app-open ad, which adManager shows on the next request of that type. */
    public void preloadAppOpenAd(Activity activity) {
        initAdManager();
        adManager.preloadAdSafe(activity, getNewAdInfo(AdType.AppOpen, false, false));
    }
}
