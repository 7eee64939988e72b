package com.alvora.c2r.core.protocol

import com.alvora.c2r.core.model.SignedDeliveryEvidence

/** Evidence that has passed hash, signature and node-identity verification. */
public sealed interface VerifiedDeliveryEvidence {
    /**
     * Sealed, so implementations are confined to this package and module.
     */
    public val evidence: SignedDeliveryEvidence
}
