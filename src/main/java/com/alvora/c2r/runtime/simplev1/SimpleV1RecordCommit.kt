/*
 * Marks a commit acknowledgement that carries the committed delivery fact.
 */
package com.alvora.c2r.runtime.simplev1

data class SimpleV1RecordCommit(
    val committedFact: SimpleV1DeliveryFact
) : SimpleV1AckCommit
