/*
 * Carries an encoded request as action name, request identifier and body text.
 */
package com.alvora.c2r.platform.simplev1

data class SimpleV1EncodedRequest(
    val action: String,
    val requestId: String,
    val body: String,
)
