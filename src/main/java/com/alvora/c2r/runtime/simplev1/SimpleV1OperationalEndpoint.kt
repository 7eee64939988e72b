/*
 * Names an operational endpoint as either the server or a node. Each has a canonical string that
 * fromCanonicalValue parses back.
 */
package com.alvora.c2r.runtime.simplev1

import com.alvora.c2r.core.model.NodeId

sealed interface SimpleV1OperationalEndpoint {
    val canonicalValue: String

    data object Server : SimpleV1OperationalEndpoint {
        override val canonicalValue = "SERVER"
    }

    data class Node(val nodeId: String) : SimpleV1OperationalEndpoint {
        init {
            // The NodeId is built and then discarded, so any exception it throws stops this
            // construction.
            NodeId(nodeId)
        }

        override val canonicalValue = "$NODE_PREFIX$nodeId"
    }

    companion object {
        private const val NODE_PREFIX = "NODE:"

        /**
         * Any legacy string other than SERVER becomes a node ID directly, with no NODE: prefix
         * expected.
         */
        fun fromLegacyDestination(value: String): SimpleV1OperationalEndpoint =
            if (value == Server.canonicalValue) {
                Server
            } else {
                Node(value)
            }

        fun fromCanonicalValue(value: String): SimpleV1OperationalEndpoint = when {
            value == Server.canonicalValue -> Server
            value.startsWith(NODE_PREFIX) -> Node(value.removePrefix(NODE_PREFIX))
            else -> throw IllegalArgumentException("operational endpoint is not canonically encoded")
        }
    }
}
