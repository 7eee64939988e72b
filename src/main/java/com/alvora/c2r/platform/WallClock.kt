/*
 * Clock that returns System.currentTimeMillis wrapped as EpochMillis, giving device wall-clock
 * time.
 */
package com.alvora.c2r.platform

import com.alvora.c2r.core.model.Clock
import com.alvora.c2r.core.model.EpochMillis

internal object WallClock : Clock {
    override fun now(): EpochMillis = EpochMillis(System.currentTimeMillis())
}
