/*
 * Identifies Field Test tickets by their prefix; a null ticket gives false.
 */
package com.alvora.c2r.platform

private const val FIELD_TEST_TICKET_PREFIX = "ft-"

fun isSimpleV1FieldTestTicket(ticket: String?): Boolean =
    ticket?.startsWith(FIELD_TEST_TICKET_PREFIX) == true
