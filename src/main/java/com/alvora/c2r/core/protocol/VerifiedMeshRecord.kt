package com.alvora.c2r.core.protocol

import com.alvora.c2r.core.model.MeshRecord

/**
 * Proof that a specific [MeshRecord] passed all C2R v1 verification checks.
 */
public sealed interface VerifiedMeshRecord {
    /**
     * Sealed, so implementations are confined to this package and module.
     */
    public val record: MeshRecord
}
