package com.nordedex.pro

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Per-app language override stored in shared preferences.
 * [localized] wraps a Context so that its resources resolve for the chosen language.
 *
 * Supported languages: English (default), Estonian, Russian.
 */
object LocaleManager {
    private const val PREFS = "pin7_settings"
    private const val KEY_LANG = "app_language"
    const val DEFAULT = "en"
    val SUPPORTED = listOf("en", "et", "ru")

    /** Endonym shown in the picker. */
    fun displayName(code: String): String = when (code) {
        "et" -> "Eesti"
        "ru" -> "Русский"
        else -> "English"
    }

    /**
     * A missing or unrecognised stored code reads back as DEFAULT.
     */
    fun current(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LANG, DEFAULT)?.takeIf { it in SUPPORTED } ?: DEFAULT

    /**
     * Unsupported codes are stored as DEFAULT, and apply() writes asynchronously.
     */
    fun set(context: Context, code: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_LANG, code.takeIf { it in SUPPORTED } ?: DEFAULT).apply()
    }

    /** Returns a Context whose resources resolve in the given locale (by default the stored preference). */
    fun localized(context: Context, code: String = current(context)): Context {
        val locale = Locale.forLanguageTag(code)
        // This changes the process-wide default locale, not just the returned Context.
        Locale.setDefault(locale)
        // Copying keeps the caller's configuration unmodified.
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }
}
