/*
 * Names the kinds of message flow: outbound, inbound, relayed, system.
 */
package com.alvora.c2r.platform

enum class PrototypeMessageDirection { OUTBOUND, INBOUND, RELAY, SYSTEM }
