/*
 * Four record priority levels, each carrying its lowercase wire string.
 */
package com.alvora.c2r.core.model

enum class Priority(val wireValue: String) {
    CRITICAL("critical"),
    HIGH("high"),
    NORMAL("normal"),
    LOW("low"),
}
