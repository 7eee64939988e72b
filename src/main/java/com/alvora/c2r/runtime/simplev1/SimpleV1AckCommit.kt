/*
 * Sealed marker for the commit payload an ACK carries; the subtype must match the subject type.
 */
package com.alvora.c2r.runtime.simplev1

sealed interface SimpleV1AckCommit
