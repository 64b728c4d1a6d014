/*
 * Checks that PeerVersion compares major, minor and patch as numbers, so 10.0.0 is above 6.0.0
 * although "10" sorts before "6" as text.
 */
package ucs.vsm.sdk

import org.junit.Assert.assertTrue
import org.junit.Test

class PeerVersionTest {

    private val min = PeerVersion(6, 0, 0, "")

    @Test
    fun ordersByMajorMinorPatchNumerically() {
        assertTrue(PeerVersion(5, 9, 9, "") < min)
        assertTrue(PeerVersion(6, 0, 1, "") > min)
        assertTrue(PeerVersion(10, 0, 0, "") > min)
        // The build takes no part in the ordering.
        assertTrue(PeerVersion(6, 0, 0, "1234").compareTo(min) == 0)
    }
}
