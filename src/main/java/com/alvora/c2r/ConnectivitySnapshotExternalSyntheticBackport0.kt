/*
 * Declares an empty class with no members, annotated to silence unused warnings.
 */
package com.alvora.c2r

@Suppress("unused")
class ConnectivitySnapshotExternalSyntheticBackport0
