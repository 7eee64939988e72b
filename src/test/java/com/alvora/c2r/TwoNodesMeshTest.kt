package com.alvora.c2r

import com.alvora.c2r.launcher.NodeMain
import com.alvora.c2r.stubs.CommandCenterStandIn
import java.io.File
import java.nio.file.Files
import java.util.Base64
import kotlin.concurrent.thread
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/**
 * Two app nodes meshing over the Wi-Fi Direct radio stand-in: each node a JVM running NodeMain in
 * its own network namespace (stubs/two-nodes.sh, as root), the command-center stand-in here on the
 * bridge (10.77.0.1). Only node A gets the server setting, so B reaches the server through A.
 */
class TwoNodesMeshTest {
    /**
     * Construction blocks until the node prints its NODE id line or await times out.
     */
    class Node(name: String, host: String, serverUrl: String, radioDir: File) {
        /**
         * Guarded by its own monitor because the reader thread appends while await scans.
         */
        private val lines = mutableListOf<String>()
        private val process = ProcessBuilder(
            "ip", "netns", "exec", "alvora-$name", File(System.getProperty("java.home"), "bin/java").path,
            "-Drobolectric.usePreinstrumentedJars=false", "-Djava.awt.headless=true",
            "-Dalvora.radio.dir=$radioDir", "-Dalvora.radio.host=$host", "-Dalvora.server.url=$serverUrl",
            "-cp", System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path"),
            NodeMain::class.java.name,
        ).redirectError(File(radioDir.parentFile, "node-$name.err")).start()
        val id: String

        init {
            // The reader thread must run before id is read, since await only sees lines this
            // thread has appended.
            thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { synchronized(lines) { lines += it } } }
            id = await(Regex("NODE (\\S+) ")).groupValues[1]
        }

        /**
         * Flushed so the node sees each command at once.
         */
        fun send(command: String) = process.outputStream.run { write("$command\n".toByteArray()); flush() }

        /**
         * Scans all lines since start, so an earlier line, even one from a previous test, can
         * satisfy a later wait; polls every 200 ms and fails early with IllegalStateException if
         * the node has exited.
         */
        fun await(pattern: Regex, seconds: Long = 60): MatchResult {
            val deadline = System.currentTimeMillis() + seconds * 1000
            while (System.currentTimeMillis() < deadline) {
                synchronized(lines) { lines.firstNotNullOfOrNull { pattern.find(it) } }?.let { return it }
                check(process.isAlive) { "node exited; lines: $lines" }
                Thread.sleep(200)
            }
            throw AssertionError("no line like $pattern in ${synchronized(lines) { lines.toList() }}")
        }

        /**
         * A failed stop write is ignored; a node still alive after 20 seconds is killed.
         */
        fun stop() {
            runCatching { send("stop") }
            if (!process.waitFor(20, java.util.concurrent.TimeUnit.SECONDS)) process.destroyForcibly().waitFor()
        }
    }

    @Test
    fun nodeBAppearsInAPeersWithItsRole() {
        // The lookahead rejects a role token that starts with unknown.
        a.await(Regex("PEER ${b.id} (?!unknown)\\S+ "))
    }

    @Test
    fun textFromAReachesBWithNotificationAndIsDelivered() {
        a.send("send ${b.id} hello-b")
        b.await(Regex("MSG INBOUND ${a.id} direct_message .* hello-b"))
        b.await(Regex("NOTE \\S+ .*hello-b"))
        a.await(Regex("MSG OUTBOUND ${b.id} direct_message DELIVERED hello-b"))
    }

    @Test
    fun missionForBArrivesThroughGatewayAWithItsNotificationAndItsCompletionReachesTheServer() {
        // These coordinates reappear in B's notification with five decimals, as the NOTE pattern
        // below expects.
        val mission = server.queueMission(b.id, a.id, 13.75, 100.5)["mission_id"]!!.jsonPrimitive.content
        b.await(Regex("MISSION $mission assigned"), 90)
        b.await(Regex("NOTE \\S+ .*13.75000, 100.50000"))
        b.send("complete")
        awaitServer {
            server.records().any { r ->
                r.getValue("item").jsonObject.let {
                    it.getValue("record_type").jsonPrimitive.content == "mission_event" && it["mission_id"]?.jsonPrimitive?.content == mission &&
                        it["mission"]?.jsonObject?.get("lifecycle_event")?.jsonPrimitive?.content == "COMPLETED"
                }
            }
        }
    }

    @Test
    fun directFieldTestRunsToTheEndAndItsDataUploads() {
        b.send("fieldmode")
        a.send("fieldtest ${b.id}")
        a.await(Regex("FIELD idle completed 100"), 240)
        // The receiver finishes its session once, when all 100 probes are received and acknowledged.
        b.await(Regex("FIELD idle received complete 100 active=false"))
        a.send("upload")
        awaitServer { server.fieldTestUploads().isNotEmpty() }
    }

    @Test
    fun serverMessageFromBTravelsThroughGatewayA() {
        b.send("server hello-center")
        awaitServer {
            server.records().any { r ->
                r.getValue("item").jsonObject.let {
                    // The body bytes are decoded with the platform default charset.
                    it.getValue("origin_node_id").jsonPrimitive.content == b.id &&
                        String(Base64.getDecoder().decode(it.getValue("canonical_body_b64").jsonPrimitive.content)) == "hello-center"
                }
            }
        }
    }

    /**
     * done() is checked again after the loop so a condition met right at the deadline still
     * passes.
     */
    private fun awaitServer(seconds: Long = 90, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (!done() && System.currentTimeMillis() < deadline) Thread.sleep(500)
        assertTrue("server state: ${server.state()}", done())
    }

    companion object {
        /**
         * Resolved against the working directory.
         */
        private val script = File("stubs/two-nodes.sh").absolutePath
        /**
         * lateinit lets down() stop only what up() started before any failure.
         */
        private lateinit var server: CommandCenterStandIn
        private lateinit var a: Node
        private lateinit var b: Node

        /**
         * Fails with the command line if the command exits non-zero.
         */
        private fun sh(vararg command: String) = check(ProcessBuilder(*command).inheritIO().start().waitFor() == 0) { command.toList() }

        @BeforeClass
        @JvmStatic
        fun up() {
            sh(script, "up")
            // Both nodes share the medium directory, and their stderr files go in its parent.
            val radio = Files.createTempDirectory(File("target").apply { mkdirs() }.toPath(), "two-nodes").toFile()
            val medium = File(radio, "medium").apply { mkdirs() }
            server = CommandCenterStandIn.start(host = "10.77.0.1")
            a = Node("a", "10.77.0.2", server.baseUrl, medium)
            b = Node("b", "10.77.0.3", "http://127.0.0.1:9", medium)
        }

        @AfterClass
        @JvmStatic
        fun down() {
            // Nodes stop before the server; the teardown script runs last.
            if (::a.isInitialized) a.stop()
            if (::b.isInitialized) b.stop()
            if (::server.isInitialized) server.stop()
            sh(script, "down")
        }
    }
}
