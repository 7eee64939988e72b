/*
 * Three retention states a server mail item can be placed in.
 */
package com.alvora.c2r.core.mesh

enum class ServerMailRetention {
    NOT_A_DOWNLINK_ITEM,
    RETAIN_UNTIL_EXACT_DESTINATION_FACT,
    EXACT_DESTINATION_FACT_RECORDED,
}
