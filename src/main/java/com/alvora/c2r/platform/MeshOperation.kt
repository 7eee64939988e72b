/*
 * Lists the mesh operations that a permission plan can ask for.
 */
package com.alvora.c2r.platform

public enum class MeshOperation {
    DISCOVER_WIFI_DIRECT_PEERS,
    POST_MESSAGE_NOTIFICATIONS,
    READ_PRECISE_LOCATION,
    CONTINUE_LOCATION_IN_USER_STARTED_FOREGROUND_SERVICE,
    BACKGROUND_LOCATION
}
