/*
 * Holds one profile's language, theme, rescue code and nickname, with stored defaults.
 */
package com.alvora.c2r.platform

data class AlvoRaProfileSettings(
    val language: String = AlvoRaProfileSettingsStore.DEFAULT_LANGUAGE,
    val themeId: String = AlvoRaProfileSettingsStore.DEFAULT_THEME,
    val rescueCode: String = "",
    val nickname: String = "",
)
