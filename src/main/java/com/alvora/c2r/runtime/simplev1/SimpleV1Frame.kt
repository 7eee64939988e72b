/*
 * The common header every frame exposes. Because it is sealed, every implementation sits in this
 * package and module.
 */
package com.alvora.c2r.runtime.simplev1

sealed interface SimpleV1Frame {
    val family: SimpleV1FrameFamily
    val session: SimpleV1SessionIdentity
    val senderNodeId: String
    val actualPeerNodeId: String
}
