/*
 * Four message layer values, declared in a fixed order.
 */
package com.alvora.c2r.runtime.simplev1

enum class SimpleV1MessageLayer {
    U,
    N,
    P,
    D,
}
