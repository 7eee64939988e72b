package com.alvora.c2r.core.routing

/** Reasons a breadcrumb extension can be rejected. */
enum class BreadcrumbExtensionRejection {
    CHILD_STALE,
    DIRECT_CHILD_STALE,
    SELF_CHILD,
    IMMEDIATE_CYCLE,
    DISTANCE_LIMIT,
}
