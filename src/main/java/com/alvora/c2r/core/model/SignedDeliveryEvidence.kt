/*
 * Pairs a delivery evidence event with its issuer's signature and public key.
 */
package com.alvora.c2r.core.model

data class SignedDeliveryEvidence(
    val event: DeliveryEvidenceEvent,
    val issuerSignature: IssuerSignature,
    val issuerPublicKey: IssuerPublicKey,
)
