package com.alvora.c2r.core.mesh

/**
 * These limits are file-private and apply only within this file.
 */
private const val MAX_MISSION_FAILURE_CODE_LENGTH: Int = 80

private const val MAX_MISSION_TRANSPORT_ID_LENGTH: Int = 160
