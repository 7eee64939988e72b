/*
 * Pairs a peer's node id with how many of its texts are unread.
 */
package com.alvora.c2r.platform

data class PrototypeUnreadTextCount(
    val peerNodeId: String,
    val unreadCount: Int,
)
