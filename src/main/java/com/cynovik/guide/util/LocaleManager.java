package com.cynovik.guide.util;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import androidx.core.os.ConfigurationCompat;

import org.apache.commons.lang3.StringUtils;

import java.util.Locale;

/**
 * Keeps the language the user picked in the app (in the default preferences) and applies it to
 * contexts. Until a language is picked, contexts keep the device language.
 */
public class LocaleManager {
    private static final String PREF_KEY_LANGUAGE = "app_language";

    /**
     * @return the language code picked in the app, or null when none was picked
     */
    public String getLanguage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_KEY_LANGUAGE, null);
    }

    /**
     * @return a context whose resources use the picked language, or the same context when none
     * was picked
     */
    public Context setLocale(Context context) {
        String language = getLanguage(context);
        return StringUtils.isBlank(language) ? context : updateResources(context, language);
    }

    /**
     * Stores the language and returns a context that uses it. Activities already created keep their
     * language until they are recreated.
     */
    public Context setNewLocale(Context context, String language) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_KEY_LANGUAGE, language)
                .apply();
        return updateResources(context, language);
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        Configuration current = context.getResources().getConfiguration();
        // Already in that language (e.g. an activity set up by attachBaseContext): returned as it
        // is, so it keeps its theme.
        Locale currentLocale = ConfigurationCompat.getLocales(current).get(0);
        if (currentLocale != null && locale.getLanguage().equals(currentLocale.getLanguage())) {
            return context;
        }
        Configuration config = new Configuration(current);
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
