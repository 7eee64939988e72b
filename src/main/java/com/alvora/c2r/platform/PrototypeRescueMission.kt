/*
 * Builds the mission receipt-type sets from the lifecycle status enum, and provides format checks
 * for mission identifiers and SHA-256 hex digests.
 */
package com.alvora.c2r.platform

import kotlin.text.Regex

private const val MAX_STATUS_FUTURE_SKEW_MILLIS = 2 * 60 * 1000L
const val MISSION_ASSIGNMENT_DELIVERED = "MISSION_ASSIGNMENT_DELIVERED"
val MISSION_TERMINAL_RECEIPT_TYPES: Set<String> = setOf(
    PrototypeMissionLifecycleStatus.DECLINED.receiptType,
    PrototypeMissionLifecycleStatus.CANCELLED.receiptType,
    PrototypeMissionLifecycleStatus.COMPLETED.receiptType,
)
/**
 * The set keeps the enum's declaration order, so iterating it follows the lifecycle status order.
 */
val MISSION_LIFECYCLE_RECEIPT_TYPES: LinkedHashSet<String> =
    PrototypeMissionLifecycleStatus.entries.mapTo(linkedSetOf()) { it.receiptType }
val MISSION_RECEIPT_TYPES: Set<String> = MISSION_LIFECYCLE_RECEIPT_TYPES + MISSION_ASSIGNMENT_DELIVERED

// 1 to 160 characters, each a letter, digit or one of '.', '-', '_', ':'.
internal fun String.isMissionIdentifier(): Boolean =
    length in 1..160 &&
        all {
            // isLetterOrDigit also accepts non-ASCII Unicode letters and digits.
            it.isLetterOrDigit() || it in ".-_:"
        }
/**
 * Allows lowercase hex only, so an uppercase digest fails to match.
 */
internal val SHA256_PATTERN = Regex("[a-f0-9]{64}")
