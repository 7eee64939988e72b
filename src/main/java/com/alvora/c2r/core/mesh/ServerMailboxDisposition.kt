/*
 * Two outcome values for handling a server mailbox item.
 */
package com.alvora.c2r.core.mesh

enum class ServerMailboxDisposition {
    APPLIED,
    IDEMPOTENT_REPLAY,
}
