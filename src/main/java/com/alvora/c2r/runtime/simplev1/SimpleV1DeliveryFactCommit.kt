/*
 * Wraps a fact commit confirmation as an acknowledgement commit.
 */
package com.alvora.c2r.runtime.simplev1

public data class SimpleV1DeliveryFactCommit(
    val confirmation: SimpleV1FactCommitConfirmation,
) : SimpleV1AckCommit
