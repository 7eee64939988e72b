/*
 * Works out which Android runtime permissions a set of mesh operations needs at a given API level,
 * and rejects plans that include background location. A set is returned, so a permission needed by
 * several operations appears once.
 */
package com.alvora.c2r.platform

import android.Manifest

public object MeshPermissionPolicy {
    public const val ACCESS_COARSE_LOCATION: String =
        Manifest.permission.ACCESS_COARSE_LOCATION
    public const val ACCESS_FINE_LOCATION: String = Manifest.permission.ACCESS_FINE_LOCATION
    public const val NEARBY_WIFI_DEVICES: String = Manifest.permission.NEARBY_WIFI_DEVICES
    public const val POST_NOTIFICATIONS: String = Manifest.permission.POST_NOTIFICATIONS
    private const val API_ANDROID_12 = 31
    private const val API_ANDROID_13 = 33

    public fun runtimePermissions(apiLevel: Int, operations: Set<MeshOperation>): Set<String> = buildSet {
        if (MeshOperation.DISCOVER_WIFI_DIRECT_PEERS in operations) {
            // From API 33, Wi-Fi Direct discovery needs NEARBY_WIFI_DEVICES instead of location.
            // Below that, it needs fine location, plus coarse from API 31. For example, level 32
            // gives coarse and fine.
            if (apiLevel >= API_ANDROID_13) {
                add(NEARBY_WIFI_DEVICES)
            } else {
                if (apiLevel >= API_ANDROID_12) add(ACCESS_COARSE_LOCATION)
                add(ACCESS_FINE_LOCATION)
            }
        }
        if (MeshOperation.READ_PRECISE_LOCATION in operations ||
            MeshOperation.CONTINUE_LOCATION_IN_USER_STARTED_FOREGROUND_SERVICE in operations
        ) {
            if (apiLevel >= API_ANDROID_12) add(ACCESS_COARSE_LOCATION)
            add(ACCESS_FINE_LOCATION)
        }
        // Below API 33 nothing is added here, so POST_MESSAGE_NOTIFICATIONS alone yields an empty
        // set.
        if (apiLevel >= API_ANDROID_13 &&
            MeshOperation.POST_MESSAGE_NOTIFICATIONS in operations
        ) {
            add(POST_NOTIFICATIONS)
        }
    }

    /**
     * runtimePermissions never maps BACKGROUND_LOCATION to a permission; it is only rejected here.
     */
    public fun validateRequest(operations: Set<MeshOperation>): PermissionPlanValidation =
        if (MeshOperation.BACKGROUND_LOCATION !in operations) PermissionPlanValidation.Valid else {
            PermissionPlanValidation.Invalid("C2R does not request unrestricted background location")
        }
}
