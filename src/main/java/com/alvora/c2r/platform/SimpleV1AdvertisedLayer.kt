package com.alvora.c2r.platform

/** The layer of the work a Q/G advertisement asks for, on the wire as SimpleV1MessageLayer's letters. */
enum class SimpleV1AdvertisedLayer(val wireValue: String) { URGENT("U"), NODE_SERVER("N"), PASSIVE("P"), DIRECT("D") }
