/*
 * Opens a TCP socket to the group owner's address on the prototype port and gives it to the
 * adapter through registerSocket.
 */
package com.alvora.c2r.platform

import android.net.wifi.p2p.WifiP2pInfo
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.withTimeout

internal class GroupOwnerConnectTask(
    private val info: WifiP2pInfo,
    private val adapter: WifiDirectPrototypeAdapter,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // withTimeout cannot interrupt the blocking connect, so the socket's own 4,000 ms connect
        // timeout bounds it; registerSocket runs only after a successful connect.
        withTimeout(4_000L) {
            Socket().also { socket ->
                socket.connect(InetSocketAddress(info.groupOwnerAddress, WifiDirectPrototypeAdapter.PROTOTYPE_PORT), 4_000)
                adapter.registerSocket(socket)
            }
        }
    }
}
