/*
 * Checks percent formatting: a fraction is scaled and rounded to a whole percent, so 0.876 gives
 * 88, and null or NaN give two dashes.
 */
package com.dalrevo.companion.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class PercentTest {

    @Test
    fun fractionShowsAsWholePercentAndUnknownAsDashes() {
        assertEquals("88", 0.876f.toPercentString())
        assertEquals("--", (null as Float?).toPercentString())
        assertEquals("--", Float.NaN.toPercentString())
    }
}
