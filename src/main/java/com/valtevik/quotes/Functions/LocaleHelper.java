/*
 * Keeps the app language in shared preferences and applies it. onAttach reads it into
 * Constants.LANGUAGE and returns a context configured for it; setLocale only saves and records a
 * new choice.
 */
package com.valtevik.quotes.Functions;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocaleHelper {

    private static final String LANGUAGE_KEY = "language";

    // a context in the saved language (the device's when none is saved)
    public static Context onAttach(Context base, Activity activity) {
        Constants.LANGUAGE = new SharedPrefHelper(base).getString(LANGUAGE_KEY, Locale.getDefault().getLanguage());
        return base.createConfigurationContext(configuration(base.getResources(), Constants.LANGUAGE));
    }

    /**
     * No existing context changes here: the new language shows only in an activity whose
     * attachBaseContext runs onAttach again, for example after it is recreated.
     */
    public static void setLocale(Activity activity, String lang) {
        new SharedPrefHelper(activity).putString(LANGUAGE_KEY, lang);
        Constants.LANGUAGE = lang;
    }

    private static Configuration configuration(Resources resources, String lang) {
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(new Locale(lang));
        return config;
    }
}
