/*
 * Hosts the app's one Compose screen and ties it to the saved profile settings. Local Compose
 * state for language, theme, rescue code and nickname is filled from the settings store at start.
 * After that, each change handler sanitizes the input, updates the local state, then starts an
 * asynchronous write on the activity's lifecycle scope. The theme id also picks the wrapping
 * theme.
 */
package com.alvora.c2r

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.alvora.c2r.platform.AlvoRaProfileSettings
import com.alvora.c2r.platform.AlvoRaProfileSettingsStore
import com.alvora.c2r.ui.theme.AlvoRaC2RTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The store is built from the application context, not from the activity itself.
        val settingsStore = AlvoRaProfileSettingsStore(applicationContext)
        enableEdgeToEdge()
        setContent {
            // Until the flow emits, this yields a default AlvoRaProfileSettings(), so the first
            // composition sees defaults.
            val persistedSettings by settingsStore.settings.collectAsState(
                initial = AlvoRaProfileSettings(),
            )
            // remember captures the value only on first composition, so these start as defaults
            // and later flow emissions never reach them; only the one-time effect below overwrites
            // them.
            var language by remember { mutableStateOf(persistedSettings.language) }
            var themeId by remember { mutableStateOf(persistedSettings.themeId) }
            var rescueCode by remember { mutableStateOf(persistedSettings.rescueCode) }
            var nickname by remember { mutableStateOf(persistedSettings.nickname) }

            // Load the persisted settings into the local UI state once; from then on the local
            // state leads, so an older write coming back through the flow cannot undo newer text.
            LaunchedEffect(Unit) {
                // This shadows the outer delegate with a one-shot read made inside the effect's
                // coroutine.
                val persistedSettings = settingsStore.readCurrent()
                language = persistedSettings.language
                themeId = persistedSettings.themeId
                rescueCode = persistedSettings.rescueCode
                nickname = persistedSettings.nickname
            }

            AlvoRaC2RTheme(themeId = themeId) {
                // Keyed on the activity and store, so the screen gets the same lambda across
                // recompositions; the lambda writes through the state delegates, so it never holds
                // stale values.
                val onLanguageChange: (String) -> Unit = remember(this@MainActivity, settingsStore) {
                    { value: String ->
                        val sanitized = AlvoRaProfileSettingsStore.sanitizeLanguage(value)
                        // Local state is set before the write is launched so the UI never lags the
                        // store.
                        language = sanitized
                        // Each change starts its own coroutine, which is cancelled with the
                        // activity's lifecycle.
                        lifecycleScope.launch { settingsStore.setLanguage(sanitized) }
                    }
                }
                val onThemeChange: (String) -> Unit = remember(this@MainActivity, settingsStore) {
                    { value: String ->
                        val sanitized = AlvoRaProfileSettingsStore.sanitizeTheme(value)
                        // Unlike the text fields, the theme keeps the sanitized id locally, so the
                        // theme and the store agree.
                        themeId = sanitized
                        lifecycleScope.launch { settingsStore.setTheme(sanitized) }
                    }
                }
                val onRescueCodeChange: (String) -> Unit = remember(this@MainActivity, settingsStore) {
                    { value: String ->
                        val sanitized = AlvoRaProfileSettingsStore.sanitizeRescueCode(value)
                        // The field keeps the raw text (sanitizing trims, which would eat a space
                        // typed before the next letter); the store gets the sanitized value.
                        rescueCode = value
                        lifecycleScope.launch { settingsStore.setRescueCode(sanitized) }
                    }
                }
                val onNicknameChange: (String) -> Unit = remember(this@MainActivity, settingsStore) {
                    { value: String ->
                        val sanitized = AlvoRaProfileSettingsStore.sanitizeNickname(value)
                        // Same split as the rescue code: raw text on screen, sanitized text saved.
                        nickname = value
                        lifecycleScope.launch { settingsStore.setNickname(sanitized) }
                    }
                }
                // The screen only reads values and calls these handlers; all persistence stays
                // here.
                AlvoRaParityScreen(
                    language = language,
                    themeId = themeId,
                    rescueCode = rescueCode,
                    nickname = nickname,
                    onLanguageChange = onLanguageChange,
                    onThemeChange = onThemeChange,
                    onRescueCodeChange = onRescueCodeChange,
                    onNicknameChange = onNicknameChange,
                )
            }
        }
    }
}
