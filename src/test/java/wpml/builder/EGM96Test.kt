/*
 * Checks EGM96.mslDatum.resolveOffset at a grid point and for longitude -10, which must equal
 * longitude 350. It also covers a longitude past the last column, which interpolates with column
 * 0, and the south-pole row.
 */
package wpml.builder

import org.junit.Assert.assertEquals
import org.junit.Test

class EGM96Test {

    private val datum = EGM96.mslDatum

    @Test
    fun offsetAtGridPoint() {
        assertEquals(17.16, datum.resolveOffset(0.0, 0.0), 1e-9)
    }

    @Test
    fun westLongitudeWrapsIntoTheGrid() {
        assertEquals(32.66, datum.resolveOffset(10.0, -10.0), 1e-9)
        assertEquals(datum.resolveOffset(10.0, 350.0), datum.resolveOffset(10.0, -10.0), 1e-9)
    }

    @Test
    fun lastColumnInterpolatesWithColumnZero() {
        assertEquals(17.165, datum.resolveOffset(0.0, 359.875), 1e-9)
    }

    @Test
    fun southPoleStaysInsideTheGrid() {
        assertEquals(-29.53, datum.resolveOffset(-90.0, 0.0), 1e-9)
    }
}
