/*
 * Keeps the profile settings in a Preferences DataStore and exposes them as a flow of
 * AlvoRaProfileSettings. Every value passes through the same companion sanitizers when a setter
 * writes it and again when decode reads it back. As a result, callers only see a supported
 * language, a supported theme and length-bounded strings. The DataStore is a top-level Context
 * extension property, so all store instances in one process share it. On first access it copies
 * keys from the legacy SharedPreferences file.
 */
package com.alvora.c2r.platform

import android.content.Context
import androidx.datastore.preferences.SharedPreferencesMigration
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.profileSettingsDataStore by preferencesDataStore(
    name = AlvoRaProfileSettingsStore.DATASTORE_NAME,
    produceMigrations = { context ->
        listOf(
            SharedPreferencesMigration(
                context = context,
                sharedPreferencesName = AlvoRaProfileSettingsStore.LEGACY_PREFERENCES_NAME,
            ),
        )
    },
)

class AlvoRaProfileSettingsStore(
    context: Context,
) {
    private val appContext = context.applicationContext

    // Missing keys read as null and become defaults in decode. A fresh store, or one replaced by
    // emptyPreferences after an IOException, yields language th, theme dark and empty strings.
    val settings: Flow<AlvoRaProfileSettings> =
        appContext.profileSettingsDataStore.data
            .catch { error ->
                // Unreadable storage falls back to defaults; other failures propagate.
                if (error is IOException) {
                    emit(emptyPreferences())
                } else {
                    throw error
                }
            }
            .map(::decode)

    // Takes only the first emission, the current stored snapshot, then stops collecting.
    suspend fun readCurrent(): AlvoRaProfileSettings = settings.first()

    // Each setter runs one atomic edit of a single key. Null or unsupported input stores the
    // sanitized fallback, not the input itself.
    suspend fun setLanguage(language: String?) {
        appContext.profileSettingsDataStore.edit { preferences ->
            preferences[KEY_LANGUAGE] = sanitizeLanguage(language)
        }
    }

    suspend fun setTheme(themeId: String?) {
        appContext.profileSettingsDataStore.edit { preferences ->
            preferences[KEY_THEME] = sanitizeTheme(themeId)
        }
    }

    suspend fun setRescueCode(rescueCode: String?) {
        appContext.profileSettingsDataStore.edit { preferences ->
            preferences[KEY_RESCUE_CODE] = sanitizeRescueCode(rescueCode)
        }
    }

    suspend fun setNickname(nickname: String?) {
        appContext.profileSettingsDataStore.edit { preferences ->
            preferences[KEY_NICKNAME] = sanitizeNickname(nickname)
        }
    }

    companion object {
        const val DEFAULT_LANGUAGE = "th"
        const val DEFAULT_THEME = "dark"
        const val DATASTORE_NAME = "alvora_c2r_profile_settings_v1"
        const val LEGACY_PREFERENCES_NAME = "alvora_c2r_ui_settings_v1"

        private val KEY_LANGUAGE = stringPreferencesKey("language")
        private val KEY_THEME = stringPreferencesKey("theme")
        private val KEY_RESCUE_CODE = stringPreferencesKey("rescue_code")
        private val KEY_NICKNAME = stringPreferencesKey("nickname")

        /**
         * Any theme id outside this set is replaced by DEFAULT_THEME on both write and read.
         */
        private val SUPPORTED_THEMES =
            setOf("dark", "soft_ledger", "light", "cb_blue_orange", "cb_contrast")

        /**
         * Only the exact value en is kept; anything else, including null, an empty string or EN,
         * maps to th.
         */
        fun sanitizeLanguage(value: String?): String = if (value == "en") "en" else DEFAULT_LANGUAGE

        /**
         * orEmpty only satisfies the nullable type, since a value found in the set is never null.
         */
        fun sanitizeTheme(value: String?): String = if (value in SUPPORTED_THEMES) value.orEmpty() else DEFAULT_THEME

        /**
         * Trims before taking at most 32 chars, so surrounding spaces do not count against the
         * limit.
         */
        fun sanitizeRescueCode(value: String?): String = value.orEmpty().trim().take(32)

        /**
         * Removes control characters and caps the nickname at 48 chars. It then drops trailing
         * chars until the UTF-8 form fits in 64 bytes. For example, 48 Thai letters at 3 bytes
         * each (144 bytes) shrink to 21 letters, or 63 bytes.
         */
        fun sanitizeNickname(value: String?): String {
            val trimmed = value.orEmpty().trim()
            var limited = trimmed.filterNot(Char::isISOControl).take(48)
            // Keep the encoded nickname within 64 UTF-8 bytes.
            while (limited.toByteArray(Charsets.UTF_8).size > 64) {
                limited = limited.dropLast(1)
            }
            // Trims again because the cuts above can leave spaces at the new end.
            return limited.trim()
        }

        /**
         * Reads are sanitized too, so values that entered the file without passing a setter, such
         * as migrated legacy keys, reach callers only in allowed form.
         */
        private fun decode(preferences: Preferences): AlvoRaProfileSettings =
            AlvoRaProfileSettings(
                language = sanitizeLanguage(preferences[KEY_LANGUAGE]),
                themeId = sanitizeTheme(preferences[KEY_THEME]),
                rescueCode = sanitizeRescueCode(preferences[KEY_RESCUE_CODE]),
                nickname = sanitizeNickname(preferences[KEY_NICKNAME]),
            )
    }
}
