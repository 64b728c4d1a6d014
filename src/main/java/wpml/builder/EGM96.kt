/*
 * Loads the EGM-96 elevation datum once, on first access, then reuses it.
 */
package wpml.builder

import com.dalrevo.spatial.ElevationDatum

import java.io.IOException

object EGM96 {
    val mslDatum: ElevationDatum by lazy {
        try {
            ElevationDatum.EGM96.load()
        } catch (e: IOException) {
            // An IOException becomes IllegalStateException; the lazy value retries loading on next
            // access.
            throw IllegalStateException("Failed to load EGM-96 datum.", e)
        }
    }
}
