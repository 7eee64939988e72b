/*
 * Signals a rejected mission event; handlers that catch IllegalArgumentException also catch this.
 */
package com.alvora.c2r.core.mesh

class MissionEventRejectedException(message: String) : IllegalArgumentException(message)
