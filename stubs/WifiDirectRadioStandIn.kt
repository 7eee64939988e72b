// Stand-in for the Wi-Fi Direct radio (a device: it cannot run here). A Robolectric shadow of
// WifiP2pManager for exactly the calls WifiDirectPrototypeAdapter makes, so that two app nodes, each a
// JVM on its own test host on this machine, find each other's DNS-SD advertisements, form a group and
// reach each other's TCP port 45779, and the adapter's own code does the rest.
//
// Register it per test or launcher: @Config(shadows = [WifiDirectRadioStandIn::class]) (it replaces
// Robolectric's own ShadowWifiP2pManager). System properties of each node's JVM:
//   alvora.radio.dir   the medium, a directory all nodes share (default <java.io.tmpdir>/alvora-radio;
//                      use a fresh one per run: a killed JVM leaves its files behind)
//   alvora.radio.host  this node's address on its test host, e.g. 10.77.0.2 (default 127.0.0.1)
// A node's device address is 02:00 followed by its IPv4 bytes (10.77.0.2 -> 02:00:0a:4d:00:02), its
// device name Android_<last 4 hex digits>. The medium holds one small file per thing, written to a
// temporary name and renamed: nodes/<address> (host=..., written by initialize), ads/<address> (the
// supplicant query lines of the node's one local service), groups/<address>+<address> (go, client,
// goHost; created with a hard link, so the first of two racing connects wins). A daemon thread reads
// the medium every 200 ms and, on a change, posts to the channel's looper (the main looper), where
// the state below is kept and every callback and broadcast is delivered.
//
// What it serves: initialize sends the sticky WIFI_P2P_STATE_CHANGED (enabled). discoverServices
// (NO_SERVICE_REQUESTS without a service request) delivers every other node's advertisement to the
// two DNS-SD listeners, then each new or changed one until stopPeerDiscovery; the TXT listener gets
// the TXT map and a WifiP2pDevice whose deviceAddress is that node's. requestPeers lists the other
// nodes (PEERS_CHANGED when that set changes). connect to a node forms the group at once: the
// connecting node is group owner if its groupOwnerIntent is above 7 (the peer's counts as
// wpa_supplicant's default 7), else the target is; ERROR for an unknown address, BUSY when either
// side already is in a group. Both nodes then get CONNECTION_CHANGED with a connected NetworkInfo,
// and requestConnectionInfo answers groupFormed, isGroupOwner and groupOwnerAddress = the owner's
// host. removeGroup or cancelConnect on either node deletes the group (ERROR if there is none), and
// both get CONNECTION_CHANGED disconnected.
// Not served: the feature and permission checks and the Wi-Fi RSSI (the launcher sets them:
// ShadowPackageManager.setSystemFeature(FEATURE_WIFI_DIRECT), grantPermissions(NEARBY_WIFI_DEVICES),
// ShadowWifiManager); the ChannelListener and radio-off are never reported; a group has one client;
// group formation takes no time; sockets are plain ones on the test hosts, not emulated.
//
// Keeping port 45779 apart: the adapter binds 45779 on all interfaces, so two nodes in one network
// namespace clash (distinct loopback addresses do not help). stubs/two-nodes.sh up makes namespaces
// alvora-a (10.77.0.2) and alvora-b (10.77.0.3), each with its own loopback, on a bridge that holds
// 10.77.0.1 here in the root namespace; run each node's JVM with `ip netns exec alvora-a ...
// -Dalvora.radio.host=10.77.0.2` (b: 10.77.0.3) and the same -Dalvora.radio.dir. The group client
// reaches the owner at <owner host>:45779 over the bridge. The command-center stand-in binds
// 127.0.0.1, which is a namespace's own: started in alvora-a (in node A's JVM, or
// `ip netns exec alvora-a mvn -o -q test-compile exec:exec@stub-server`), node A reaches it at
// http://127.0.0.1:<port> and node B only through A. A server bound to 10.77.0.1 here is reachable
// from both.
package com.alvora.c2r.stubs

import android.content.Context
import android.content.Intent
import android.net.NetworkInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.WifiP2pManager.ActionListener
import android.net.wifi.p2p.WifiP2pManager.Channel
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest
import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.InetAddress
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers

@Implements(WifiP2pManager::class)
class WifiDirectRadioStandIn {
    @Implementation
    fun initialize(context: Context, looper: Looper, listener: WifiP2pManager.ChannelListener?): Channel {
        RadioNode.boot(context, looper)
        return ReflectionHelpers.newInstance(Channel::class.java)
    }

    @Implementation
    fun setDnsSdResponseListeners(
        channel: Channel,
        serviceListener: WifiP2pManager.DnsSdServiceResponseListener?,
        txtListener: WifiP2pManager.DnsSdTxtRecordListener?,
    ) = RadioNode.listen(serviceListener, txtListener)

    @Implementation
    fun addLocalService(channel: Channel, info: WifiP2pServiceInfo, listener: ActionListener?) = RadioNode.advertise(info, listener)

    @Implementation
    fun removeLocalService(channel: Channel, info: WifiP2pServiceInfo, listener: ActionListener?) = RadioNode.withdraw(info, listener)

    @Implementation
    fun clearLocalServices(channel: Channel, listener: ActionListener?) = RadioNode.withdraw(null, listener)

    @Implementation
    fun addServiceRequest(channel: Channel, request: WifiP2pServiceRequest, listener: ActionListener?) =
        RadioNode.request(request, true, listener)

    @Implementation
    fun removeServiceRequest(channel: Channel, request: WifiP2pServiceRequest, listener: ActionListener?) =
        RadioNode.request(request, false, listener)

    @Implementation
    fun clearServiceRequests(channel: Channel, listener: ActionListener?) = RadioNode.request(null, false, listener)

    @Implementation
    fun discoverServices(channel: Channel, listener: ActionListener?) = RadioNode.discover(listener)

    @Implementation
    fun stopPeerDiscovery(channel: Channel, listener: ActionListener?) = RadioNode.stopDiscovery(listener)

    @Implementation
    fun requestPeers(channel: Channel, listener: WifiP2pManager.PeerListListener) = RadioNode.peers(listener)

    @Implementation
    fun connect(channel: Channel, config: WifiP2pConfig, listener: ActionListener?) = RadioNode.connect(config, listener)

    @Implementation
    fun cancelConnect(channel: Channel, listener: ActionListener?) = RadioNode.leaveGroup(listener)

    @Implementation
    fun removeGroup(channel: Channel, listener: ActionListener?) = RadioNode.leaveGroup(listener)

    @Implementation
    fun requestConnectionInfo(channel: Channel, listener: WifiP2pManager.ConnectionInfoListener) = RadioNode.connectionInfo(listener)
}

/** This JVM's node on the medium; callbacks go through [handler], the poller thread only reads files. */
private object RadioNode {
    private val dir = File(System.getProperty("alvora.radio.dir") ?: File(System.getProperty("java.io.tmpdir"), "alvora-radio").path)
    private val host = System.getProperty("alvora.radio.host") ?: "127.0.0.1"
    private val address = deviceAddress(host)

    // the compression pointers WifiP2pDnsSdServiceInfo writes into its DNS names
    private val POINTERS = mapOf(0x0c to "_tcp.local.", 0x11 to "local.", 0x1c to "_udp.local.")

    private class Ad(val instance: String, val type: String, val txt: Map<String, String>)

    private lateinit var context: Context
    private lateinit var handler: Handler
    private var poller: Thread? = null
    private var localService: WifiP2pServiceInfo? = null
    private val requests = mutableListOf<WifiP2pServiceRequest>()
    private var discovering = false
    private var serviceListener: WifiP2pManager.DnsSdServiceResponseListener? = null
    private var txtListener: WifiP2pManager.DnsSdTxtRecordListener? = null
    private var seen = emptyMap<String, String>() // the medium as last read: "nodes/<address>" -> text
    private val delivered = mutableMapOf<String, String>() // peer address -> advertisement last delivered
    private var group: Map<String, String>? = null

    init {
        Runtime.getRuntime().addShutdownHook(Thread {
            File(dir, "ads/$address").delete()
            File(dir, "nodes/$address").delete()
            groupFile(address)?.delete()
        })
    }

    @Synchronized
    fun boot(context: Context, looper: Looper) {
        poller?.interrupt()
        this.context = context
        handler = Handler(looper)
        localService = null
        requests.clear()
        discovering = false
        delivered.clear()
        group = null
        File(dir, "ads/$address").delete()
        write("nodes/$address", "host=$host\n")
        seen = snapshot()
        @Suppress("DEPRECATION")
        context.sendStickyBroadcast(
            Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED),
        )
        val looperHandler = handler
        poller = thread(isDaemon = true, name = "alvora-radio-$host") {
            var last: Map<String, String>? = null
            while (true) {
                val now = snapshot()
                if (now != last) {
                    last = now
                    looperHandler.post { observe(now) }
                }
                try {
                    Thread.sleep(200)
                } catch (stop: InterruptedException) {
                    break
                }
            }
        }
    }

    @Synchronized
    fun listen(service: WifiP2pManager.DnsSdServiceResponseListener?, txt: WifiP2pManager.DnsSdTxtRecordListener?) {
        serviceListener = service
        txtListener = txt
    }

    @Synchronized
    fun advertise(info: WifiP2pServiceInfo, listener: ActionListener?) {
        localService = info
        write("ads/$address", info.supplicantQueryList.joinToString("\n"))
        succeed(listener)
    }

    @Synchronized
    fun withdraw(info: WifiP2pServiceInfo?, listener: ActionListener?) {
        if (info == null || info == localService) {
            localService = null
            File(dir, "ads/$address").delete()
        }
        succeed(listener)
    }

    @Synchronized
    fun request(request: WifiP2pServiceRequest?, add: Boolean, listener: ActionListener?) {
        when {
            add -> requests += request!!
            request == null -> requests.clear()
            else -> requests -= request
        }
        succeed(listener)
    }

    @Synchronized
    fun discover(listener: ActionListener?) {
        if (requests.isEmpty()) return fail(listener, WifiP2pManager.NO_SERVICE_REQUESTS)
        discovering = true
        succeed(listener)
        deliverAds(all = true)
    }

    @Synchronized
    fun stopDiscovery(listener: ActionListener?) {
        discovering = false
        succeed(listener)
    }

    @Synchronized
    fun peers(listener: WifiP2pManager.PeerListListener) {
        val devices = ArrayList(peerAddresses(seen).map(::device))
        handler.post { listener.onPeersAvailable(WifiP2pDeviceList(devices)) }
    }

    @Synchronized
    fun connect(config: WifiP2pConfig, listener: ActionListener?) {
        val target = config.deviceAddress
        val targetHost = read("nodes/$target")?.let { fields(it)["host"] } ?: return fail(listener, WifiP2pManager.ERROR)
        if (groupFile(address) != null || groupFile(target) != null) return fail(listener, WifiP2pManager.BUSY)
        val owner = config.groupOwnerIntent > 7
        val text = if (owner) "go=$address\nclient=$target\ngoHost=$host\n" else "go=$target\nclient=$address\ngoHost=$targetHost\n"
        if (!create("groups/" + listOf(address, target).sorted().joinToString("+"), text)) {
            return fail(listener, WifiP2pManager.BUSY)
        }
        succeed(listener)
    }

    @Synchronized
    fun leaveGroup(listener: ActionListener?) {
        if (groupFile(address)?.delete() == true) succeed(listener) else fail(listener, WifiP2pManager.ERROR)
    }

    @Synchronized
    fun connectionInfo(listener: WifiP2pManager.ConnectionInfoListener) {
        val info = WifiP2pInfo()
        group?.let {
            info.groupFormed = true
            info.isGroupOwner = it["go"] == address
            info.groupOwnerAddress = InetAddress.getByName(it["goHost"])
        }
        handler.post { listener.onConnectionInfoAvailable(info) }
    }

    /** On the looper: compares the medium with what was seen before and reports the differences. */
    @Synchronized
    private fun observe(now: Map<String, String>) {
        val before = seen
        seen = now
        if (peerAddresses(before) != peerAddresses(now)) context.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION))
        val current = now.filterKeys { it.startsWith("groups/") }.values.map(::fields).firstOrNull { address in it.values }
        if (current != group) {
            group = current
            val state = if (current != null) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
            val detail = if (current != null) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED
            // 13 is ConnectivityManager.TYPE_WIFI_P2P
            val networkInfo = ShadowNetworkInfo.newInstance(detail, 13, 0, true, state)
            context.sendBroadcast(
                Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, networkInfo),
            )
        }
        deliverAds(all = false)
    }

    private fun deliverAds(all: Boolean) {
        if (!discovering || requests.isEmpty()) return
        if (all) delivered.clear()
        val ads = seen.filterKeys { it.startsWith("ads/") && it != "ads/$address" }.mapKeys { it.key.removePrefix("ads/") }
        delivered.keys.retainAll(ads.keys)
        for ((peer, text) in ads) {
            if (delivered.put(peer, text) == text) continue
            val ad = parse(text) ?: continue
            val device = device(peer)
            val service = serviceListener
            val txt = txtListener
            handler.post {
                service?.onDnsSdServiceAvailable(ad.instance, ad.type, device)
                txt?.onDnsSdTxtRecordAvailable("${ad.instance}.${ad.type}", ad.txt, device)
            }
        }
    }

    private fun device(peer: String) = WifiP2pDevice().apply {
        deviceAddress = peer
        deviceName = "Android_" + peer.takeLast(5).replace(":", "")
        status = if (group?.values?.contains(peer) == true) WifiP2pDevice.CONNECTED else WifiP2pDevice.AVAILABLE
    }

    private fun peerAddresses(medium: Map<String, String>) =
        medium.keys.filter { it.startsWith("nodes/") }.map { it.removePrefix("nodes/") }.filter { it != address }.toSet()

    /** The instance, type and TXT map from WifiP2pDnsSdServiceInfo's PTR and TXT query lines. */
    private fun parse(text: String): Ad? {
        var instance: String? = null
        var type: String? = null
        val txt = LinkedHashMap<String, String>()
        for (line in text.lines()) {
            val parts = line.split(" ")
            if (parts.size != 3 || parts[0] != "bonjour") continue
            val query = hex(parts[1])
            val data = hex(parts[2])
            when (parts[1].takeLast(6)) {
                "000c01" -> { // PTR: data is the length-prefixed instance name and a pointer
                    type = dnsName(query)
                    instance = String(data, 1, data[0].toInt() and 0xff, Charsets.UTF_8)
                }
                "001001" -> { // TXT: data is a run of length-prefixed key=value strings
                    var i = 0
                    while (i < data.size) {
                        val length = data[i].toInt() and 0xff
                        val entry = String(data, i + 1, length, Charsets.UTF_8)
                        if (length > 0) txt[entry.substringBefore('=')] = entry.substringAfter('=', "")
                        i += length + 1
                    }
                }
            }
        }
        return Ad(instance ?: return null, type ?: return null, txt)
    }

    private fun dnsName(bytes: ByteArray) = buildString {
        var i = 0
        while (i < bytes.size) {
            val length = bytes[i].toInt() and 0xff
            if (length == 0) break
            if (length >= 0xc0) {
                append(POINTERS[bytes[i + 1].toInt() and 0xff])
                break
            }
            append(String(bytes, i + 1, length, Charsets.UTF_8)).append('.')
            i += length + 1
        }
    }

    private fun hex(text: String) = text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    private fun fields(text: String) = text.lines().filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }

    private fun deviceAddress(host: String) =
        InetAddress.getByName(host).address.takeLast(4).joinToString(":", prefix = "02:00:") { "%02x".format(it) }

    private fun succeed(listener: ActionListener?) {
        if (listener != null) handler.post { listener.onSuccess() }
    }

    private fun fail(listener: ActionListener?, reason: Int) {
        if (listener != null) handler.post { listener.onFailure(reason) }
    }

    private fun groupFile(node: String) = File(dir, "groups").listFiles().orEmpty().firstOrNull { node in it.name.split("+") }

    private fun read(path: String) = runCatching { File(dir, path).readText() }.getOrNull()

    private fun snapshot() = listOf("nodes", "ads", "groups").flatMap { folder ->
        File(dir, folder).listFiles().orEmpty().filter { !it.name.startsWith(".") }
            .mapNotNull { file -> read("$folder/${file.name}")?.let { "$folder/${file.name}" to it } }
    }.toMap()

    private fun temporary(target: File) =
        File(target.parentFile.apply { mkdirs() }, ".${target.name}.${System.nanoTime()}.tmp")

    /** Writes [path] whole: a temporary file renamed over it. */
    private fun write(path: String, text: String) {
        val target = File(dir, path)
        val temporary = temporary(target).apply { writeText(text) }
        Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)
    }

    /** Creates [path] unless it exists (a hard link fails when its name is taken). */
    private fun create(path: String, text: String): Boolean {
        val target = File(dir, path)
        val temporary = temporary(target).apply { writeText(text) }
        return try {
            Files.createLink(target.toPath(), temporary.toPath())
            true
        } catch (taken: FileAlreadyExistsException) {
            false
        } finally {
            temporary.delete()
        }
    }
}
