/*
 * Checks which Android runtime permissions MeshPermissionPolicy asks for at a given API level and
 * set of mesh operations, and that it refuses any request plan that includes background location.
 */
package com.alvora.c2r.platform

import com.alvora.c2r.platform.MeshOperation.BACKGROUND_LOCATION
import com.alvora.c2r.platform.MeshOperation.DISCOVER_WIFI_DIRECT_PEERS
import com.alvora.c2r.platform.MeshOperation.POST_MESSAGE_NOTIFICATIONS
import com.alvora.c2r.platform.MeshOperation.READ_PRECISE_LOCATION
import com.alvora.c2r.platform.MeshPermissionPolicy.ACCESS_COARSE_LOCATION
import com.alvora.c2r.platform.MeshPermissionPolicy.ACCESS_FINE_LOCATION
import com.alvora.c2r.platform.MeshPermissionPolicy.NEARBY_WIFI_DEVICES
import com.alvora.c2r.platform.MeshPermissionPolicy.POST_NOTIFICATIONS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MeshPermissionPolicyTest {
    // The plan the screen asks for before it starts the mesh.
    private val screenPlan = setOf(DISCOVER_WIFI_DIRECT_PEERS, POST_MESSAGE_NOTIFICATIONS, READ_PRECISE_LOCATION)

    @Test
    fun theScreensPlanGivesThePermissionsOfEachApiLevel() {
        // At API 30 the screen's plan needs fine location only, at 32 coarse location as well, and
        // at 33 also nearby Wi-Fi devices and notifications.
        assertEquals(setOf(ACCESS_FINE_LOCATION), MeshPermissionPolicy.runtimePermissions(30, screenPlan))
        assertEquals(setOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION), MeshPermissionPolicy.runtimePermissions(32, screenPlan))
        assertEquals(
            setOf(NEARBY_WIFI_DEVICES, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, POST_NOTIFICATIONS),
            MeshPermissionPolicy.runtimePermissions(33, screenPlan),
        )
    }

    @Test
    fun discoveryNeedsNoLocationFromApi33AndNotificationsNeedNoPermissionBelowIt() {
        // At API 33, discovery on its own needs only NEARBY_WIFI_DEVICES, with no location
        // permission.
        assertEquals(setOf(NEARBY_WIFI_DEVICES), MeshPermissionPolicy.runtimePermissions(33, setOf(DISCOVER_WIFI_DIRECT_PEERS)))
        // Below API 33, notifications need no runtime permission, so the set is empty.
        assertTrue(MeshPermissionPolicy.runtimePermissions(32, setOf(POST_MESSAGE_NOTIFICATIONS)).isEmpty())
    }

    @Test
    fun aPlanWithBackgroundLocationIsRefused() {
        // The plan without background location is Valid; adding BACKGROUND_LOCATION makes it
        // Invalid.
        assertEquals(PermissionPlanValidation.Valid, MeshPermissionPolicy.validateRequest(screenPlan))
        assertTrue(MeshPermissionPolicy.validateRequest(screenPlan + BACKGROUND_LOCATION) is PermissionPlanValidation.Invalid)
    }
}
