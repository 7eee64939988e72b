/*
 * Message layers, each carrying a fixed snake_case string in wireValue.
 */
package com.alvora.c2r.core.model

enum class MessageLayer(
    val wireValue: String,
) {
    URGENT_CONTROL("urgent_control"),
    NODE_SERVER("node_server"),
    PASSIVE("passive"),
    DIRECT("direct"),
    FIELD_TEST("field_test"),
}
