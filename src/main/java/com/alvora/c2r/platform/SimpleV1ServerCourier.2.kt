package com.alvora.c2r.platform

import com.alvora.c2r.core.model.MissionLifecycleStatus
import com.alvora.c2r.core.model.MissionRevision
import com.alvora.c2r.core.model.RecordType
import com.alvora.c2r.platform.simplev1.SimpleV1MailboxMissionPayload
import com.alvora.c2r.platform.simplev1.SimpleV1MailboxUploadItem
import com.alvora.c2r.platform.simplev1.SimpleV1MissionHelpLocation
import com.alvora.c2r.platform.simplev1.SimpleV1MissionLifecycle

/**
 * Mission and mission-event records without a revision, or whose payload maps to null, return null
 * and are left out of the upload. Every other record type uploads with a null mission.
 */
private fun SimpleV1PreparedServerWork.Record.toUploadItem(): SimpleV1MailboxUploadItem? {
    val mailboxMission = when (record.recordType) {
        RecordType.MISSION, RecordType.MISSION_EVENT -> {
            val revision = missionRevision ?: return null
            revision.toMailboxPayload() ?: return null
        }
        
        else -> null
    }
    return SimpleV1MailboxUploadItem(
        ownerRecordId = record.recordId,
        record = record,
        mission = mailboxMission
    )
}

private fun MissionRevision.toMailboxPayload(): SimpleV1MailboxMissionPayload? {
    return SimpleV1MailboxMissionPayload(
        missionId = missionId,
        revision = revision,
        helpNodeId = helpNodeId,
        rescueNodeId = rescueNodeId,
        lifecycle = lifecycleStatus.toMailboxLifecycle(),
        updatedAtWallTimeMillis = updatedAt,
        lastKnownHelpLocation = lastKnownHelpLocation?.let {
            // Arguments are positional, so they must stay in the constructor's parameter order.
            SimpleV1MissionHelpLocation(it.latitude, it.longitude, it.accuracyMeters, it.observedAt)
        },
    )
}

/**
 * The `when` is exhaustive with no else branch, so adding a lifecycle status fails compilation
 * until it is mapped here.
 */
private fun MissionLifecycleStatus.toMailboxLifecycle(): SimpleV1MissionLifecycle =
    when (this) {
        MissionLifecycleStatus.ASSIGNED -> SimpleV1MissionLifecycle.ASSIGNED
        MissionLifecycleStatus.ACCEPTED -> SimpleV1MissionLifecycle.ACCEPTED
        MissionLifecycleStatus.DECLINED -> SimpleV1MissionLifecycle.DECLINED
        MissionLifecycleStatus.EN_ROUTE -> SimpleV1MissionLifecycle.EN_ROUTE
        MissionLifecycleStatus.ARRIVED_AREA -> SimpleV1MissionLifecycle.ARRIVED_AREA
        MissionLifecycleStatus.CONTACT_CONFIRMED -> SimpleV1MissionLifecycle.CONTACT_CONFIRMED
        MissionLifecycleStatus.COMPLETED -> SimpleV1MissionLifecycle.COMPLETED
        MissionLifecycleStatus.CANCELLED -> SimpleV1MissionLifecycle.CANCELLED
        MissionLifecycleStatus.EXPIRED -> SimpleV1MissionLifecycle.EXPIRED
    }

/**
 * Any character outside letters, digits and `_.:-` becomes `_`, so "Connection reset" becomes
 * "Connection_reset". The result is cut to 96 characters. The fallback is used only for an empty
 * message, since spaces turn into underscores.
 */
private fun Throwable.toBoundedFailureCode(): String =
    (message ?: javaClass.simpleName)
        .replace(Regex("[^A-Za-z0-9_.:-]"), "_")
        .take(MAX_FAILURE_CODE_LENGTH)
        .ifBlank { "SERVER_COURIER_FAILED" }

private const val LEASE_RENEW_BEFORE_MILLIS = 10_000L
private const val MAX_FAILURE_CODE_LENGTH = 96
/**
 * This is 2^53 − 1, the largest integer a double holds exactly.
 */
private const val MAX_SAFE_EPOCH_MILLIS = 9_007_199_254_740_991L
private const val MAX_SERVER_ITEMS_PER_CALL = 24
private const val REQUESTED_LEASE_MILLIS = 45_000L
private const val SERVER_HELLO_AUTHORITY = "simple-v1-server-hello"
private const val SERVER_RETRY_MILLIS = 5_000L
