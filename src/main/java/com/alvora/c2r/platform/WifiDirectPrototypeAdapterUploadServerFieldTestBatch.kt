package com.alvora.c2r.platform

import com.alvora.c2r.runtime.PrototypeFieldTestMode
import com.alvora.c2r.runtime.PrototypeFieldTestProbePayload
import com.alvora.c2r.runtime.PrototypeFieldTestWireCodec
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

private suspend fun WifiDirectPrototypeAdapter.uploadServerFieldTestBatch(
    probes: List<PrototypeFieldTestProbePayload>
): List<PrototypeFieldTestProbePayload> {
    require(probes.size == 100) { "server upload requires exactly 100 probes" }
    val orderedProbes = probes.sortedBy { it.sequence }
    PrototypeFieldTestWireCodec.probeSetDigest(orderedProbes)
    require(orderedProbes.all {
        it.mode == PrototypeFieldTestMode.SERVER_ACK &&
            it.gatewayNodeId == identity.nodeId &&
            it.targetNodeId == identity.nodeId
    }) { "server upload probe gateway binding mismatch" }
    val sessionId = orderedProbes.first().sessionId
    val root = JSONObject().apply {
        put("cluster_id", "c2r-prototype")
        put("payload_mode", "full_snapshot")
        put("client_data_version", "c2r-ft-$sessionId")
        put("gateway_node_id", identity.nodeId)
        put("gateway", JSONObject().apply {
            put("node_id", identity.nodeId)
            put("name", localLabel)
            put("role", localMetadata.roleCode)
            put("time", System.currentTimeMillis())
            put("internet_validated", localMetadata.serverHelloOk)
        })
        put("field_test_probes", JSONArray().apply {
            orderedProbes.forEach { probe ->
                put(JSONObject().apply {
                    put("packet_id", probe.packetId)
                    put("session_id", probe.sessionId)
                    put("sequence", probe.sequence)
                    put("mode", "SERVER_ROUND_TRIP")
                    put("origin_node_id", probe.originNodeId)
                    put("target_node_id", probe.targetNodeId)
                    put("gateway_node_id", probe.gatewayNodeId)
                    put("payload_hash", probe.payloadHash)
                    put("route_trace", probe.route.joinToString(">"))
                    put("created_at_ms", probe.createdAtEpochMillis)
                    put("expected_edges", probe.route.size - 1)
                    put("expected_hops", probe.route.size - 1)
                })
            }
        })
    }
    val url = URL("http://203.0.113.10/alvora_gateway/api/sync.php")
    val connection = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = 8_000
        readTimeout = 15_000
        doOutput = true
        setRequestProperty("Content-Type", "application/json; charset=utf-8")
        setRequestProperty("Accept", "application/json")
    }
    try {
        connection.outputStream.use { it.write(root.toString().toByteArray(StandardCharsets.UTF_8)) }
        val status = connection.responseCode
        val body = if (status in 200..299) {
            connection.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
        } else {
            connection.errorStream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
        }
        require(status in 200..299) {
            "server field-test HTTP $status: ${body.take(80)}"
        }
        val response = JSONObject(body)
        require(response.optBoolean("ok") && response.optBoolean("received")) {
            "server did not acknowledge field-test upload"
        }
        val acks = response.optJSONArray("field_test_acks")
            ?: error("server field-test ACK set is missing")
        require(acks.length() == 100) {
            "server field-test ACK set is incomplete"
        }
        val bySequence = orderedProbes.associateBy { it.sequence }
        val ackSequences = linkedSetOf<Int>()
        for (index in 0 until acks.length()) {
            val ack = acks.getJSONObject(index)
            val sequence = ack.getInt("sequence")
            val probe = bySequence[sequence] ?: error("server ACK sequence is unexpected")
            require(
                ack.getString("packet_id") == probe.packetId &&
                    ack.getString("session_id") == probe.sessionId &&
                    ack.getString("payload_hash").lowercase() == probe.payloadHash &&
                    ack.getString("gateway_node_id") == identity.nodeId &&
                    ack.getString("route_trace") == probe.route.joinToString(">") &&
                    ack.getString("server_receipt_id").startsWith("FTSR-")
            ) { "server field-test ACK binding mismatch" }
            ackSequences += sequence
        }
        require(ackSequences == (1..100).toSet()) {
            "server field-test ACK sequences are not exactly 1..100"
        }
        return orderedProbes
    } finally {
        connection.disconnect()
    }
}
