package com.alvora.c2r.platform

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// One test only: the preferencesDataStore delegate keeps one DataStore per JVM (BUILD.md §12).
@RunWith(RobolectricTestRunner::class)
class AlvoRaProfileSettingsStoreTest {
    @Test
    fun migratesTheOldPreferencesThenSanitizesAndPersists(): Unit = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        context.getSharedPreferences("alvora_c2r_ui_settings_v1", Context.MODE_PRIVATE).edit()
            .putString("language", "en")
            .putString("theme", "light")
            .putString("rescue_code", "  R-7  ")
            .putString("nickname", " Ann\u0007 ")
            .commit()
        val store = AlvoRaProfileSettingsStore(context)

        // Values of the old file arrive sanitized on read.
        assertEquals(AlvoRaProfileSettings("en", "light", "R-7", "Ann"), store.readCurrent())

        store.setLanguage("fr")
        store.setTheme("neon")
        store.setNickname("é".repeat(50))
        val saved = store.readCurrent()
        assertEquals("th", saved.language)
        assertEquals("dark", saved.themeId)
        // 48 characters of é take 96 UTF-8 bytes; the name is cut to 64 bytes.
        assertEquals("é".repeat(32), saved.nickname)
        assertEquals(saved, AlvoRaProfileSettingsStore(context).readCurrent())
    }
}
