/*
 * Function object that maps a node id to the adapter's display label.
 */
package com.alvora.c2r.platform

import com.alvora.c2r.core.model.NodeId

internal class SendRecordDisplayLabel(
    private val adapter: WifiDirectPrototypeAdapter,
) : (NodeId) -> String {
    override fun invoke(nodeId: NodeId): String = adapter.displayLabelForNode(nodeId)
}
