/*
 * An endpoint is a node or the server, and each has a canonical string, so node n1 gives NODE:n1.
 */
package com.alvora.c2r.core.model

sealed interface OperationalEndpoint {
    val canonicalValue: String

    data class Node(val nodeId: NodeId) : OperationalEndpoint {
        override val canonicalValue = "NODE:$nodeId"
    }

    data object Server : OperationalEndpoint {
        override val canonicalValue = "SERVER"
    }
}
