/*
 * Exposes a gimbal's heading, pitch and roll as nullable flows and declares each one as an
 * angle-valued double field.
 */
package com.dalrevo.vsm.telemetry.known.subsystems

import com.dalrevo.vsm.telemetry.NumericSemantic
import com.dalrevo.vsm.telemetry.Subsystem
import com.dalrevo.vsm.telemetry.SubsystemType
import kotlinx.coroutines.flow.Flow

/**
 * A camera gimbal; angles in radians.
 */
abstract class Gimbal : Subsystem(SubsystemType.Gimbal) {

    abstract val heading: Flow<Double?>
    abstract val pitch: Flow<Double?>
    abstract val roll: Flow<Double?>

    /**
     * The lambdas defer reading the flows, because this init block runs before a subclass's
     * overriding properties are initialized.
     */
    init {
        doubleField("heading", NumericSemantic.Angle) { heading }
        doubleField("pitch", NumericSemantic.Angle) { pitch }
        doubleField("roll", NumericSemantic.Angle) { roll }
    }
}
