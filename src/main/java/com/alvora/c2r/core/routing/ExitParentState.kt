/*
 * Holds the selected exit parent, an optional lower-W route waiting out its hold, and a
 * non-negative revision.
 */
package com.alvora.c2r.core.routing

/** Selector state carried from one selection step to the next. */
data class ExitParentState(
    val selected: SelectedExitParent? = null,
    val pendingLowerWParent: PendingLowerWParent? = null,
    val revision: Long = 0,
) {
    init {
        require(revision >= 0)
        require(selected == null || selected.routeRevision == revision) {
            "selected parent revision must match state revision"
        }
        // A hold only makes sense against a current parent.
        require(selected != null || pendingLowerWParent == null) {
            "lower-W hold requires a current parent"
        }
    }
}
