/*
 * Holds the local node's identity metadata as a single row whose id is fixed at one.
 */
package com.alvora.c2r.data.local

data class LocalIdentityMetadataEntity(
    val singletonId: Int = SINGLETON_ID,
    val nodeId: String,
    val publicKeyFingerprint: String,
    val identityVersion: Int,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
) {
    init {
        // Only one local identity row may exist.
        require(singletonId == SINGLETON_ID)
    }

    companion object {
        const val SINGLETON_ID = 1
    }
}
