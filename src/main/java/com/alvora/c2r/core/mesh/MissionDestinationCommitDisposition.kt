/*
 * Tells whether a destination commit was newly applied or was a replay of an earlier commit.
 */
package com.alvora.c2r.core.mesh

enum class MissionDestinationCommitDisposition {
    COMMITTED,
    IDEMPOTENT_REPLAY,
}
