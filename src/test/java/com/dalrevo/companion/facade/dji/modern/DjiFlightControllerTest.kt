/*
 * Checks the values the flight controller derives from raw keys before they reach the ground
 * station, and how the GPS signal level maps to a fix when there is no RTK. Raw keys are reported
 * through StandInApp, and each derived value is awaited in aircraft.flow or in the gpsFix flow.
 */
package com.dalrevo.companion.facade.dji.modern

import dji.sdk.keyvalue.key.BatteryKey
import dji.sdk.keyvalue.key.FlightControllerKey
import com.dalrevo.vsm.telemetry.known.GpsFixType
import dji.sdk.keyvalue.value.common.Velocity3D
import dji.sdk.keyvalue.value.flightcontroller.GPSSignalLevel
import kotlin.math.atan2
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DjiFlightControllerTest {

    @get:Rule
    val standIn = StandInApp()

    @Test
    fun courseSpeedsAndPercentagesAreDerivedForTheGroundStation() {
        val aircraft = standIn.aircraft()
        // Velocity (3, 4, -2) gives a course of atan2(4, 3), about 0.927 rad, a ground speed of
        // sqrt(9 + 16) = 5, and a vertical speed of 2, the sign flipped from the z component.
        standIn.report(FlightControllerKey.KeyAircraftVelocity, Velocity3D(3.0, 4.0, -2.0))
        // Percentages arrive as fractions: 30 becomes 0.30, and the 80 below becomes 0.80.
        standIn.report(FlightControllerKey.KeyLowBatteryWarningThreshold, 30)
        standIn.report(BatteryKey.KeyChargeRemainingInPercent, 80, 1)

        val expected = mapOf(
            "course" to atan2(4.0, 3.0).toFloat(),
            "ground_speed" to 5f,
            "vertical_speed" to 2f,
            "low_battery_threshold" to 0.30f,
            "main_battery_level" to 0.80f,
        )
        for ((name, value) in expected) {
            // Each field is awaited on its own; a match needs the flight controller subsystem, the
            // field name and the exact float value.
            standIn.await(aircraft.flow) { it.subsystem == aircraft.flightController && it.field.name == name && it.value == value }
        }
    }

    @Test
    fun withoutRtkTheGpsSignalLevelGivesTheFix() {
        val flightController = standIn.aircraft().flightController
        standIn.report(FlightControllerKey.KeyGPSSignalLevel, GPSSignalLevel.LEVEL_2)
        // LEVEL_2 maps to FIX_2D and LEVEL_NONE to NONE.
        standIn.await(flightController.gpsFix) { it == GpsFixType.FIX_2D }
        standIn.report(FlightControllerKey.KeyGPSSignalLevel, GPSSignalLevel.LEVEL_NONE)
        standIn.await(flightController.gpsFix) { it == GpsFixType.NONE }
    }
}
