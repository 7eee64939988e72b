/*
 * Holds the limits on how many route candidates are taken as input and how many backup routes are
 * kept, and checks both when an instance is built.
 */
package com.alvora.c2r.core.routing

data class RouteSelectionPolicy(
    val maximumInputCandidates: Int = DEFAULT_MAXIMUM_INPUT_CANDIDATES,
    val maximumBackupRoutes: Int = 3,
) {
    init {
        // Accepts 1 through 1,024 inclusive, so the default of 128 passes, while 0 or 1,025 makes
        // require throw IllegalArgumentException.
        require(maximumInputCandidates in 1..ABSOLUTE_MAXIMUM_INPUT_CANDIDATES) {
            "maximum route candidate input is out of bounds"
        }
        require(maximumBackupRoutes in 0..BackupRouteSet.MAX_BACKUP_ROUTES) { "maximum backup routes must be in 0..3" }
    }

    companion object {
        const val DEFAULT_MAXIMUM_INPUT_CANDIDATES = 128
        const val ABSOLUTE_MAXIMUM_INPUT_CANDIDATES = 1_024
    }
}
