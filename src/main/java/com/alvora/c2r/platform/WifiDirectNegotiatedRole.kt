/*
 * Holds the two roles that decide can assign to the local device.
 */
package com.alvora.c2r.platform

enum class WifiDirectNegotiatedRole {
    GROUP_OWNER,
    CLIENT,
}
