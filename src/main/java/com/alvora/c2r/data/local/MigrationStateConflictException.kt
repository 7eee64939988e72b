/*
 * IllegalStateException subtype with only a message, so callers can catch it apart from other
 * state failures.
 */
package com.alvora.c2r.data.local

class MigrationStateConflictException(
    message: String,
) : IllegalStateException(message)
