package com.alvora.c2r.platform

/**
 * Defaults are Thai language and dark theme; rescue code and nickname start empty.
 */
data class AlvoRaProfileSettings(
    val language: String = "th",
    val themeId: String = "dark",
    val rescueCode: String = "",
    val nickname: String = "",
)
