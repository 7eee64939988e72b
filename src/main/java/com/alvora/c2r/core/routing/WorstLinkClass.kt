package com.alvora.c2r.core.routing

/** Link class, ordered from best to worst by [orderedValue]. */
enum class WorstLinkClass(
    val orderedValue: Int,
) {
    GOOD(0),
    USABLE(1),
    WEAK(2),
    UNKNOWN(3),
    ;

    companion object {
        /**
         * Higher orderedValue wins and ties return left, so worst(USABLE, WEAK) is WEAK.
         */
        fun worst(left: WorstLinkClass, right: WorstLinkClass): WorstLinkClass =
            if (left.orderedValue >= right.orderedValue) left else right
    }
}
