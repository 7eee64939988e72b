/*
 * Raised when mission revision data conflicts, as an IllegalArgumentException.
 */
package com.alvora.c2r.core.mesh

class MissionRevisionConflictException(
    message: String,
) : IllegalArgumentException(message)
