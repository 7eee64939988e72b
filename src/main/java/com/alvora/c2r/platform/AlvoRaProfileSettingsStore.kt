package com.alvora.c2r.platform

import android.content.Context
import androidx.datastore.preferences.SharedPreferencesMigration
import androidx.datastore.preferences.preferencesDataStore

/**
 * Values in the older SharedPreferences file are moved into this store on first access, so
 * renaming either file leaves existing settings behind.
 */
private val Context.profileSettingsDataStore by preferencesDataStore(
    name = "alvora_c2r_profile_settings_v1",
    produceMigrations = { context ->
        listOf(
            SharedPreferencesMigration(
                context = context,
                sharedPreferencesName = "alvora_c2r_ui_settings_v1",
            ),
        )
    },
)
