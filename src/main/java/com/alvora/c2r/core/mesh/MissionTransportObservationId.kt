/*
 * Requires a mission transport observation id to be 1 to 160 characters long, using only ASCII
 * letters, digits, dot, underscore, colon and hyphen; construction throws IllegalArgumentException
 * otherwise.
 */
package com.alvora.c2r.core.mesh

/** Canonical ASCII identifier of a mission transport observation, 1..160 characters long. */
@JvmInline
value class MissionTransportObservationId(val value: String) {
    init {
        require(value.length in 1..160) {
            "mission transport observation id must contain 1..160 characters"
        }
        // This check runs after the length check, so an empty value fails with the length message.
        require(
            value.all { character ->
                character in 'A'..'Z' ||
                    character in 'a'..'z' ||
                    character in '0'..'9' ||
                    character == '.' ||
                    character == '_' ||
                    character == ':' ||
                    character == '-'
            },
        ) { "mission transport observation id must use canonical ASCII identifier characters" }
    }
}
