package com.alvora.c2r.platform

/**
 * Gradient carried in the Simple V1 advertisement: B without an exit route, or W with the hop
 * count (0..63) to the exit; W0 is the exit itself. The advertisement checks the range.
 */
sealed interface SimpleV1AdvertisedGradient {
    data object B : SimpleV1AdvertisedGradient

    data class W(val hopCount: Int) : SimpleV1AdvertisedGradient
}
