/*
 * Declares seven tabs, each pairing a string key with a drawable icon; values() returns them in
 * declaration order.
 */
package com.alvora.c2r

import androidx.annotation.DrawableRes

internal enum class AlvoRaTab(val copyKey: String, @DrawableRes val iconRes: Int) {
  OVERVIEW("overview", R.drawable.ic_overview),
  MAP("map", R.drawable.ic_map),
  MESSAGES("messages", R.drawable.ic_messages),
  PEERS("peers", R.drawable.ic_peers),
  PROFILE("profile", R.drawable.ic_profile),
  FIELD_TEST("field_test", R.drawable.ic_field_test),
  LOG("log", R.drawable.ic_log),
}
