/*
 * Checks how IncomingMessageNotificationPolicy turns a sender and a text into notification copy,
 * and how it maps each peer id to a notification id that is stable and stays inside a fixed range.
 */
package com.alvora.c2r.platform

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class IncomingMessageNotificationPolicyTest {
    @Test
    fun theCopyIsTrimmedCappedAndCountsAtLeastOneUnread() {
        val copy = IncomingMessageNotificationPolicy.copyFor("  Somchai  ", "  on my way \n", unreadCount = 0)
        // Title and body are trimmed, and an unread count of 0 is raised to 1.
        assertEquals(IncomingMessageNotificationCopy("Somchai", "on my way", 1), copy)
        val long = IncomingMessageNotificationPolicy.copyFor("a".repeat(100), "b".repeat(300), unreadCount = 4)
        // A 100-character title is cut to 80 and a 300-character body to 240, while a positive
        // count passes through unchanged.
        assertEquals(80, long.title.length)
        assertEquals(240, long.body.length)
        assertEquals(4, long.unreadCount)
    }

    @Test
    fun notificationIdsStayInTheirRangeAndArePerPeer() {
        // "polygenelubricants".hashCode() is Int.MIN_VALUE, the one hash whose absolute value is negative.
        val peers = listOf("polygenelubricants", "N-0000000000000000000000aa", "N-0000000000000000000000bb", "")
        for (peer in peers) {
            val id = IncomingMessageNotificationPolicy.notificationIdForPeer(peer)
            // 20_000..919_999 holds 900_000 ids; every peer, including the empty id, must land
            // inside it and get the same id on a second call.
            assertTrue("$peer -> $id", id in 20_000..919_999)
            assertEquals(id, IncomingMessageNotificationPolicy.notificationIdForPeer(peer))
        }
        // The Int.MIN_VALUE hash is pinned to the lowest id in the range.
        assertEquals(20_000, IncomingMessageNotificationPolicy.notificationIdForPeer("polygenelubricants"))
    }
}
