/*
 * Pins the thresholds of the top bar's satellite icon. Counts map to the ok, warning and critical
 * icons, unknown counts map to the plain icon, and during RTK positioning the base-station icon
 * replaces the count.
 */
package com.dalrevo.companion.ui.screen.topbar

import com.dalrevo.companion.R
import com.dalrevo.facade.rtk.RtkState
import org.junit.Assert.assertEquals
import org.junit.Test

class SatelliteIconTest {

    /**
     * Defaults to no RTK positioning, RTK disabled and the dark theme, so the first test varies
     * only the count.
     */
    private fun icon(satellites: Int?, positioning: Boolean = false, rtk: RtkState = RtkState.Disabled) =
        getStatusDrawable(positioning, rtk, satellites, isLightTheme = false)

    @Test
    fun satelliteCountPicksTheIconAtTenAndEight() {
        assertEquals(R.drawable.satellite_ok, icon(10))
        assertEquals(R.drawable.satellite_warning, icon(9))
        assertEquals(R.drawable.satellite_warning, icon(8))
        assertEquals(R.drawable.satellite_critical, icon(7))
        assertEquals(R.drawable.satellite, icon(null))
        // A negative count is treated like an unknown one, not as a critical one.
        assertEquals(R.drawable.satellite, icon(-1))
    }

    @Test
    fun rtkPositioningShowsTheBaseStationWhateverTheCount() {
        assertEquals(R.drawable.base_station_fixed, icon(3, positioning = true, rtk = RtkState.Connected(isFixed = true)))
        assertEquals(R.drawable.base_station_connected, icon(30, positioning = true, rtk = RtkState.Connected(isFixed = false)))
        // With positioning on and RTK disabled, the disconnected base station shows even at 30
        // satellites.
        assertEquals(R.drawable.base_station_disconnected, icon(30, positioning = true))
    }
}
