/*
 * Defines who may see a record, with each case giving a fixed string form as canonicalValue.
 */
package com.alvora.c2r.core.model

sealed interface VisibilityScope {
    val canonicalValue: String

    data class DirectNode(
        val recipient: NodeId,
    ) : VisibilityScope {
        /**
         * The distinct prefixes keep scopes apart even when ids match; for example, node:x differs
         * from mission_node:x.
         */
        override val canonicalValue: String = "node:${recipient.value}"
    }

    data class MissionRecipient(
        val recipient: NodeId,
    ) : VisibilityScope {
        override val canonicalValue: String = "mission_node:${recipient.value}"
    }

    data class DirectCluster(
        val clusterId: ClusterId,
    ) : VisibilityScope {
        override val canonicalValue: String = "cluster:${clusterId.value}"
    }

    /**
     * These objects have no id, so their string form is constant.
     */
    data object PublicMesh : VisibilityScope {
        override val canonicalValue: String = "public_mesh"
    }

    data object CommandCenter : VisibilityScope {
        override val canonicalValue: String = "command_center"
    }
}
