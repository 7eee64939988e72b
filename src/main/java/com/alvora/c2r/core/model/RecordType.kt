package com.alvora.c2r.core.model

/**
 * Each wireValue feeds the record content hash, so renaming one changes derived hashes.
 */
enum class RecordType(val wireValue: String) {
    DIRECT_MESSAGE("direct_message"),
    CLUSTER_MESSAGE("cluster_message"),
    SOS("sos"),
    RESOURCE("resource"),
    PROFILE("profile"),
    DELIVERY_EVIDENCE("delivery_evidence"),
    MISSION("mission"),
    MISSION_EVENT("mission_event"),
    BULLETIN("bulletin"),
    COMMAND("command"),
    RECEIPT("receipt"),
}
