/*
 * Extends IllegalArgumentException, so handlers catching that type also catch it.
 */
package com.alvora.c2r.core.mesh

class StaleMissionRevisionException(message: String) : IllegalArgumentException(message)
