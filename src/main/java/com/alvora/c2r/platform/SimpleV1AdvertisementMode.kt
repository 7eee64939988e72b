/*
 * Single-letter wire codes for an advertisement's mode field.
 */
package com.alvora.c2r.platform

enum class SimpleV1AdvertisementMode(val wireValue: String) { IDLE("I"), REQUEST("Q"), GRANT("G"), BUSY("B") }
