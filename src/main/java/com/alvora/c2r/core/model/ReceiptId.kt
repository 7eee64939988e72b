package com.alvora.c2r.core.model

/** A delivery-fact receipt id: the lowercase SHA-256 hex that DeliveryFact derives. */
@JvmInline
value class ReceiptId(val value: String) : Comparable<ReceiptId> {
    init {
        requireSha256Hex("receipt id", value)
    }

    override fun compareTo(other: ReceiptId): Int = value.compareTo(other.value)

    override fun toString(): String = value
}
