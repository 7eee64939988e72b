/*
 * Immutable node route state: role code, optional gradient, gateway route list and two flags, all
 * with defaults.
 */
package com.alvora.c2r.platform

data class PrototypeNodeRouteSnapshot(
    val roleCode: String = "normal_b",
    val gradient: Int? = null,
    val routeToGateway: List<String> = emptyList(),
    val serverHelloOk: Boolean = false,
    val rescueCodeAccepted: Boolean = false,
)
