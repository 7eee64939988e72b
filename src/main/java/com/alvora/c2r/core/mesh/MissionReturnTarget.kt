package com.alvora.c2r.core.mesh

/** Returnable outcomes are server-owned. */
enum class MissionReturnTarget {
    SERVER,
}
