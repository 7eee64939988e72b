/*
 * Turns a mailbox endpoint URL into an HttpURLConnection; as a fun interface, a lambda can
 * implement it.
 */
package com.alvora.c2r.platform.simplev1

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Opens outbound mailbox HTTP/HTTPS connections.
 */
fun interface SimpleV1MailboxConnectionFactory {
    @Throws(IOException::class)
    fun open(endpoint: URL): HttpURLConnection
}
