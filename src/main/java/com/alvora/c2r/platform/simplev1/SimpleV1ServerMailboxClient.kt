/*
 * Sends Simple V1 mailbox operations from a gateway node to the server as JSON POST requests and
 * checks the replies. Each public call builds a request with SimpleV1ServerMailboxCodec and sends
 * it through post, which bounds the call with a timeout and runs postBlocking on the IO
 * dispatcher. The response body then goes back to the codec together with the sent request and the
 * identity values for parsing. hello needs no lease and returns one; upload, pull and
 * submitReceipts first check the lease they are given against this node, this boot ID and the
 * request time.
 */
package com.alvora.c2r.platform.simplev1

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * HTTP client for the Simple V1 server mailbox used by a gateway node:
 * lease hello, upload, pull and receipt submission.
 */
class SimpleV1ServerMailboxClient(
    val nodeId: NodeId,
    val gatewayBootId: String,
    endpoint: String = "http://203.0.113.10/alvora_gateway/api/simple_v1_sync.php",
    val clusterId: String = "c2r",
    private val apiKey: String? = null,
    private val httpConfig: SimpleV1MailboxHttpConfig = SimpleV1MailboxHttpConfig(),
    private val connectionFactory: SimpleV1MailboxConnectionFactory =
        SimpleV1MailboxConnectionFactory { url -> url.openConnection() as HttpURLConnection },
    private val nowEpochMillis: () -> Long = System::currentTimeMillis,
) {
    // A malformed endpoint fails construction with IllegalArgumentException, like the checks in
    // init, and keeps the parse error as its cause.
    private val endpointUrl = runCatching { URL(endpoint) }
        .getOrElse { throw IllegalArgumentException("mailbox endpoint is invalid", it) }

    // Kotlin runs property initializers and init blocks in declaration order, so endpointUrl is
    // already set when the protocol check reads it.
    init {
        requireIdentifier("gateway boot ID", gatewayBootId)
        requireIdentifier("cluster ID", clusterId, 80)
        require(endpointUrl.protocol == "http" || endpointUrl.protocol == "https") {
            "mailbox endpoint must use HTTP or HTTPS"
        }
        // The limit counts UTF-8 bytes, not characters: 300 two-byte characters make 600 bytes and
        // are rejected.
        require(apiKey == null || apiKey.toByteArray(Charsets.UTF_8).size <= 512) {
            "mailbox API key is too large"
        }
    }

    // The atEpochMillis default is read from nowEpochMillis on each call, not once per instance.
    suspend fun hello(
        leaseGeneration: Long,
        requestedLeaseMillis: Long = 45_000L,
        atEpochMillis: Long = nowEpochMillis(),
    ): SimpleV1GatewayLease {
        val request = SimpleV1ServerMailboxCodec.encodeHello(
            nodeId = nodeId,
            gatewayBootId = gatewayBootId,
            clusterId = clusterId,
            leaseGeneration = leaseGeneration,
            requestedLeaseMillis = requestedLeaseMillis,
            atEpochMillis = atEpochMillis,
        )
        // The parser receives the request it answers and the generation asked for, along with this
        // client's identity.
        return SimpleV1ServerMailboxCodec.parseHello(
            responseBody = post(request),
            expected = request,
            nodeId = nodeId,
            gatewayBootId = gatewayBootId,
            clusterId = clusterId,
            expectedGeneration = leaseGeneration,
        )
    }

    suspend fun upload(
        lease: SimpleV1GatewayLease,
        items: List<SimpleV1MailboxUploadItem>,
        atEpochMillis: Long = nowEpochMillis(),
    ): SimpleV1MailboxUploadResult {
        // The lease is checked before anything is encoded or sent; a failed check throws
        // IllegalArgumentException from require, not a mailbox exception.
        requireUsableLease(lease, atEpochMillis)
        val request = SimpleV1ServerMailboxCodec.encodeUpload(
            nodeId = nodeId,
            clusterId = clusterId,
            lease = lease,
            items = items,
            atEpochMillis = atEpochMillis,
        )
        return SimpleV1ServerMailboxCodec.parseUpload(
            responseBody = post(request),
            expected = request,
            nodeId = nodeId,
            clusterId = clusterId,
            sentItems = items,
        )
    }

    suspend fun pull(
        lease: SimpleV1GatewayLease,
        destinationNodeId: NodeId? = null,
        cursor: String? = null,
        limit: Int = 24,
        atEpochMillis: Long = nowEpochMillis(),
    ): SimpleV1MailboxPullResult {
        requireUsableLease(lease, atEpochMillis)
        val request = SimpleV1ServerMailboxCodec.encodePull(
            nodeId = nodeId,
            clusterId = clusterId,
            lease = lease,
            destinationNodeId = destinationNodeId,
            cursor = cursor,
            limit = limit,
            atEpochMillis = atEpochMillis,
        )
        // The requested destination and limit go to parsePull as well as the request itself.
        return SimpleV1ServerMailboxCodec.parsePull(
            responseBody = post(request),
            expected = request,
            nodeId = nodeId,
            clusterId = clusterId,
            expectedDestinationNodeId = destinationNodeId,
            requestedLimit = limit,
        )
    }

    suspend fun submitReceipts(
        lease: SimpleV1GatewayLease,
        receipts: List<SimpleV1MailboxReceiptItem>,
        atEpochMillis: Long = nowEpochMillis(),
    ): SimpleV1MailboxReceiptResult {
        requireUsableLease(lease, atEpochMillis)
        val request = SimpleV1ServerMailboxCodec.encodeReceipts(
            nodeId = nodeId,
            clusterId = clusterId,
            lease = lease,
            receipts = receipts,
            atEpochMillis = atEpochMillis,
        )
        return SimpleV1ServerMailboxCodec.parseReceipts(
            responseBody = post(request),
            expected = request,
            nodeId = nodeId,
            clusterId = clusterId,
            sentReceipts = receipts,
        )
    }

    // The request time is validated first, then node and boot ownership, and expiry last, so the
    // first failing rule names the error.
    private fun requireUsableLease(lease: SimpleV1GatewayLease, atEpochMillis: Long) {
        requireValidEpoch("request time", atEpochMillis)
        require(lease.nodeId == nodeId) { "gateway lease belongs to another node" }
        require(lease.gatewayBootId == gatewayBootId) { "gateway lease belongs to another process boot" }
        require(lease.isValidAt(EpochMillis(atEpochMillis))) { "gateway lease is expired" }
    }

    // Runs the blocking request on the IO dispatcher and maps failures to transport errors.
    private suspend fun post(request: SimpleV1EncodedRequest): String = try {
        // Blocking socket calls do not react to cancellation, so the connect and read timeouts set
        // in postBlocking bound the time spent inside withContext.
        withTimeout(httpConfig.callTimeoutMillis) {
            withContext(Dispatchers.IO) { postBlocking(request) }
        }
    } catch (error: SimpleV1MailboxClientException) {
        throw error
    } catch (error: TimeoutCancellationException) {
        throw SimpleV1MailboxTransportException("Simple V1 mailbox request timed out", error)
    } catch (error: CancellationException) {
        // Cancellation from the caller is rethrown so the surrounding coroutine still cancels
        // normally.
        throw error
    } catch (error: Exception) {
        throw SimpleV1MailboxTransportException("Simple V1 mailbox request failed", error)
    }

    private fun postBlocking(request: SimpleV1EncodedRequest): String {
        val bytes = request.body.toByteArray(Charsets.UTF_8)
        // The size is checked on the UTF-8 bytes before any connection is opened, so an oversized
        // request fails without network traffic.
        if (bytes.size > 262144) {
            throw SimpleV1MailboxProtocolException("mailbox request exceeds 262144 bytes")
        }
        val connection = connectionFactory.open(endpointUrl)
        try {
            connection.requestMethod = "POST"
            // Redirects are not followed: a 3xx status falls outside 200..299 and ends as
            // SimpleV1MailboxHttpException.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.doInput = true
            connection.doOutput = true
            connection.connectTimeout = httpConfig.connectTimeoutMillis
            connection.readTimeout = httpConfig.readTimeoutMillis
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("X-AlvoRa-Protocol", "alvora-c2r-simple-v1")
            // A null or blank key sends no key header at all.
            apiKey?.takeIf { it.isNotBlank() }?.let {
                connection.setRequestProperty("X-AlvoRa-Key", it)
            }
            // The body is sent with a Content-Length of exactly bytes.size instead of being
            // buffered or chunked.
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { output -> output.write(bytes) }

            val status = connection.responseCode
            // A missing or unparsable header yields -1 and passes this check; readBoundedUtf8
            // still limits the bytes actually read.
            val declaredLength = connection.getHeaderField("Content-Length")?.trim()?.toLongOrNull()
                ?: -1L
            if (declaredLength > 262144L) {
                throw SimpleV1MailboxProtocolException(
                    "mailbox response declares more than 262144 bytes"
                )
            }
            // The error stream may be null for a failed request; the body then becomes empty and
            // the error message says "no detail".
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.use { input ->
                readBoundedUtf8(input)
            }.orEmpty()
            // The error body is read before throwing, so a short printable part of the server's
            // text appears in the message.
            if (status !in 200..299) {
                throw SimpleV1MailboxHttpException(status, "mailbox HTTP $status: ${safeServerError(body)}")
            }
            // Parameters are dropped before comparing, so "application/json; charset=utf-8"
            // matches. A missing header becomes an empty string and is rejected.
            val mediaType = connection.contentType.orEmpty().substringBefore(';').trim()
            if (!mediaType.equals("application/json", ignoreCase = true)) {
                throw SimpleV1MailboxProtocolException(
                    "mailbox response Content-Type is not application/json"
                )
            }
            return body
        } finally {
            // disconnect runs on every path, including the throws above.
            connection.disconnect()
        }
    }
}

/** Reads at most 262144 bytes; a longer body is refused rather than cut. */
private fun readBoundedUtf8(input: InputStream): String {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8_192)
    // The size is checked after each chunk is written, so up to one buffer beyond the limit may be
    // held before refusal. For example, a body of 262,145 bytes fails on its last chunk.
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        output.write(buffer, 0, read)
        if (output.size() > 262_144) throw SimpleV1MailboxProtocolException("mailbox response exceeds 262144 bytes")
    }
    // Decoding happens once, after all bytes are collected, so a multi-byte character split across
    // two reads is decoded whole.
    return output.toString(Charsets.UTF_8.name())
}

/** Keeps the server's error text short and printable, so it is safe to show and log. */
private fun safeServerError(body: String): String =
    body.filter { it.code in 0x20..0x7E }.trim().take(120).ifEmpty { "no detail" }
