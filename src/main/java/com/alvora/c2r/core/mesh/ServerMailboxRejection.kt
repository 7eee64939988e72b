package com.alvora.c2r.core.mesh

/** Reasons a mailbox event is rejected. */
enum class ServerMailboxRejection {
    /**
     * The first five come from binding checks and the last two from fact-id handling.
     */
    ITEM_ID_MISMATCH,
    RECORD_ID_MISMATCH,
    RECORD_HASH_MISMATCH,
    EVENT_PRECEDES_ITEM,
    WRONG_FINAL_DESTINATION,
    FACT_ID_CONFLICT,
    FACT_LIMIT_REACHED,
}
