/*
 * Declares a battery subsystem whose subclass supplies six telemetry flows, each registered at
 * construction as a named field with a numeric semantic.
 */
package com.dalrevo.facade.vehicle.subsystems

import com.dalrevo.vsm.telemetry.NumericSemantic
import com.dalrevo.vsm.telemetry.Subsystem
import com.dalrevo.vsm.telemetry.SubsystemType
import kotlinx.coroutines.flow.Flow

/**
 * One battery: current in A, voltage in V, level as a fraction (0..1), temperature in °C.
 */
abstract class Battery : Subsystem(SubsystemType.Battery) {
    abstract val isConnected: Flow<Boolean?>
    abstract val current: Flow<Float?>
    abstract val voltage: Flow<Float?>
    abstract val remainingPowerLevel: Flow<Float?>
    abstract val temperature: Flow<Float?>
    abstract val cycleCount: Flow<Int?>

    /**
     * This runs before any subclass initializer, so reading an overriding flow here would see it
     * unset; passing lambdas leaves the read to whenever the field calls them.
     */
    init {
        booleanField("is_connected") { isConnected }
        floatField("current", NumericSemantic.Current) { current }
        floatField("voltage", NumericSemantic.Voltage) { voltage }
        floatField("remaining_power_level", NumericSemantic.Percentage) { remainingPowerLevel }
        floatField("temperature", NumericSemantic.Temperature) { temperature }
        intField("cycle_count", NumericSemantic.Count) { cycleCount }
    }
}
