package com.alvora.c2r.platform.simplev1

import com.alvora.c2r.core.routing.ExitLabel
import com.alvora.c2r.core.routing.ExitParentDecisionReason
import com.alvora.c2r.core.routing.GatewayLeaseDecision
import com.alvora.c2r.core.routing.SelectedExitParent
import com.alvora.c2r.core.routing.UpstreamRouteBinding

/** Point-in-time route and lease state. No payload or credential is present. */
data class SimpleV1ExitRouteSnapshot(
    val localLabel: ExitLabel?,
    val selectedParent: SelectedExitParent?,
    val upstreamBinding: UpstreamRouteBinding?,
    val lastParentDecisionReason: ExitParentDecisionReason?,
    val gatewayLeaseDecision: GatewayLeaseDecision?,
    val neighborCount: Int,
    val breadcrumbCount: Int,
)
