/*
 * Two origins a node identifier can be marked as coming from.
 */
package com.alvora.c2r.platform

enum class NodeIdSource {
    ANDROID_ID_APP_SIGNING_SCOPE,
    INSTALL_SCOPED_FALLBACK,
}
