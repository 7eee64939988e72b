/*
 * Immutable record of a server hello check, whose defaults describe a check that has not run.
 */
package com.alvora.c2r

internal data class ServerHelloSnapshot(
    val checked: Boolean = false,
    val checking: Boolean = false,
    val ok: Boolean = false,
    val detail: String = "not checked",
    val checkedAtEpochMillis: Long = 0,
    val receiptId: String = ""
)
