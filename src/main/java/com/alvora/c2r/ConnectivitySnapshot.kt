package com.alvora.c2r

/**
 * Defaults mean no internet and a "-" transport label, so an empty snapshot is usable.
 */
internal data class ConnectivitySnapshot(
  val hasInternetCapability: Boolean = false,
  val validatedInternet: Boolean = false,
  val transportLabel: String = "-",
)
