package com.alvora.c2r.core.routing

/** Outcome of extending a destination breadcrumb with an accepted child. */
sealed interface BreadcrumbExtension {
    /**
     * Extension outcomes: a successful one holds the new breadcrumb.
     */
    data class Accepted(
        val breadcrumb: DestinationBreadcrumb,
    ) : BreadcrumbExtension

    data class Rejected(
        val reason: BreadcrumbExtensionRejection,
    ) : BreadcrumbExtension
}
