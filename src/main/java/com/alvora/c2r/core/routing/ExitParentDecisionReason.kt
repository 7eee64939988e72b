/*
 * Lists why each selector step kept, adopted, dropped or held off switching the exit parent.
 */
package com.alvora.c2r.core.routing

/** Reason code for selector decisions. */
enum class ExitParentDecisionReason {
    NO_ROUTE,
    FIRST_PARENT,
    CURRENT_PARENT_RETAINED,
    BETTER_WORST_LINK,
    LOWER_W_HOLD_STARTED,
    LOWER_W_HOLDING,
    LOWER_W_STABLE,
    PARENT_LOST,
}
