/*
 * Abstracts the time source and gives the current time as EpochMillis.
 */
package com.alvora.c2r.core.model

interface Clock {
    fun now(): EpochMillis
}
