/*
 * Reasons carried by DiscoveryFilterResult.Rejected; each entry is a plain constant without data.
 */
package com.alvora.c2r.core.protocol

public enum class DiscoveryRejection {
    WRONG_SERVICE_TYPE,
    WRONG_INSTANCE_PREFIX,
    INVALID_INSTANCE_NODE_ID,
    WRONG_APP_MARKER,
    INVALID_TXT_NODE_ID,
    NODE_ID_MISMATCH,
    INVALID_PROTOCOL_VERSION,
    UNSUPPORTED_PROTOCOL
}
