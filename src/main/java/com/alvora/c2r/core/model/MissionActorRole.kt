/*
 * The three roles a mission actor can take.
 */
package com.alvora.c2r.core.model

enum class MissionActorRole {
    COMMAND_CENTER,
    ASSIGNED_RESCUER,
    SYSTEM,
}
