package com.alvora.c2r.data.local

/** Exact counts produced after one import/replay pass. */
data class SimpleV1ImportCounts(
    val insertedRecords: Int,
    val replayedRecords: Int,
    val insertedDeliveryFacts: Int,
    val replayedDeliveryFacts: Int,
    val insertedOutboundWork: Int,
    val replayedOutboundWork: Int,
    val insertedMissionRevisions: Int,
    val replayedMissionRevisions: Int,
)
