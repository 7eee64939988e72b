/*
 * Final destination of mail: either the server or one specific node.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.NodeId

sealed interface MailboxFinalDestination {
    data object Server : MailboxFinalDestination
    data class Node(val nodeId: NodeId) : MailboxFinalDestination
}
