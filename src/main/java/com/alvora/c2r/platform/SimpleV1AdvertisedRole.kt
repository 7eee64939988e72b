package com.alvora.c2r.platform

/** The role a node advertises in its TXT record; one to two letters keep the record small. */
enum class SimpleV1AdvertisedRole(val wireValue: String) { NORMAL("N"), GATEWAY("G"), RESCUE("R"), RESCUE_GATEWAY("RG") }
