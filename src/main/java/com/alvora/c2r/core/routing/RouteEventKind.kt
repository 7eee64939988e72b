/*
 * Chooses RouteEvent's candidate-field rules: an advertisement requires the fields and a
 * withdrawal forbids them.
 */
package com.alvora.c2r.core.routing

enum class RouteEventKind {
    ADVERTISEMENT,
    WITHDRAWAL
}
