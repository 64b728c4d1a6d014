/*
 * Declares the obstacle avoidance subsystem: a subclass supplies flows of the current settings and
 * suspend setters, and this class publishes nine of those flows as named telemetry fields. Allowed
 * distance ranges arrive grouped per sensor kind, and Ranges maps them onto the horizontal, upward
 * and downward directions. state joins the avoidance type with the horizontal switch into one
 * value.
 */
package com.dalrevo.facade.vehicle.subsystems

import com.dalrevo.vsm.telemetry.NumericSemantic
import com.dalrevo.vsm.telemetry.Subsystem
import com.dalrevo.vsm.telemetry.SubsystemType
import com.dalrevo.vsm.telemetry.TelemetryField
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * The aircraft's obstacle avoidance: what it does on an obstacle, per direction whether it is on,
 * and its warning and braking distances in metres.
 */
abstract class ObstacleAvoidance(
    val availableAvoidanceTypes: List<AvoidanceType>
) : Subsystem(SubsystemType.ObstacleAvoidance) {

    enum class AvoidanceType { Disabled, Break, Avoid }

    /**
     * The settable warning and braking distance ranges, in metres.
     */
    data class DistanceRanges(
        val warning: ClosedFloatingPointRange<Float>,
        val braking: ClosedFloatingPointRange<Float>
    )

    /**
     * Distance ranges per sensor kind: the line-of-avoidance sensors with avoidance on (LOAS) and
     * off (LOAD), and the sonar.
     */
    data class Ranges(
        val LOAS: DistanceRanges,
        val LOAD: DistanceRanges,
        val SonarLOAS: DistanceRanges
    ) {
        // The settings dialog picks the ranges by direction: the vision sensors around, above
        // (LOAD) and the sonar below.
        val horizontal: DistanceRanges get() = LOAS
        val upward: DistanceRanges get() = LOAD
        val downward: DistanceRanges get() = SonarLOAS
    }

    /**
     * The avoidance type and whether horizontal avoidance is on.
     */
    data class State(val type: AvoidanceType, val enabled: Boolean)

    /**
     * Read the allowed range for a setter through Ranges.horizontal, upward or downward rather
     * than by sensor kind.
     */
    abstract val distanceRanges: Flow<Ranges>
    abstract val avoidanceType: Flow<AvoidanceType>
    abstract val maxDistance: Flow<Double>
    /**
     * Non-null because state builds State from it; the upward and downward switches and every
     * distance may be null.
     */
    abstract val isHorizontalObstacleAvoidanceEnabled: Flow<Boolean>
    abstract val isUpwardAvoidanceEnabled: Flow<Boolean?>
    abstract val isDownwardAvoidanceEnabled: Flow<Boolean?>
    /**
     * Distances are Double while DistanceRanges hold Float ranges, so checking one against the
     * other needs a conversion.
     */
    abstract val horizontalObstacleAvoidanceWarningDistance: Flow<Double?>
    abstract val horizontalObstacleAvoidanceBrakingDistance: Flow<Double?>
    abstract val upwardObstacleAvoidanceWarningDistance: Flow<Double?>
    abstract val upwardObstacleAvoidanceBrakingDistance: Flow<Double?>
    abstract val downwardObstacleAvoidanceWarningDistance: Flow<Double?>
    abstract val downwardObstacleAvoidanceBrakingDistance: Flow<Double?>

    /**
     * A getter, so each read builds a new combined flow; combine emits once both sources have a
     * value, then again on each change, e.g. type Avoid with enabled false gives State(Avoid,
     * false).
     */
    val state: Flow<State>
        get() = combine(avoidanceType, isHorizontalObstacleAvoidanceEnabled) { type, enabled -> State(type, enabled) }

    /**
     * Created while this abstract class constructs, before subclass properties are set; the
     * lambdas put off reading the abstract flows until called. Kept as properties so each field
     * can be referred to directly.
     */
    val horizontalEnabled: TelemetryField.BooleanField =
        booleanField("horizontal_avoidance_enabled") { isHorizontalObstacleAvoidanceEnabled }
    val upwardEnabled: TelemetryField.BooleanField =
        booleanField("upward_avoidance_enabled") { isUpwardAvoidanceEnabled }
    val downwardAvoidanceEnabled: TelemetryField.BooleanField =
        booleanField("downward_avoidance_enabled") { isDownwardAvoidanceEnabled }
    /**
     * All six distance fields share NumericSemantic.Distance and use doubleField to match their
     * Double flows.
     */
    val horizontalWarningDistance: TelemetryField.DoubleField =
        doubleField("horizontal_warning_distance", NumericSemantic.Distance) { horizontalObstacleAvoidanceWarningDistance }
    val horizontalBrakingDistance: TelemetryField.DoubleField =
        doubleField("horizontal_braking_distance", NumericSemantic.Distance) { horizontalObstacleAvoidanceBrakingDistance }
    val upwardWarningDistance: TelemetryField.DoubleField =
        doubleField("upward_warning_distance", NumericSemantic.Distance) { upwardObstacleAvoidanceWarningDistance }
    val upwardBrakingDistance: TelemetryField.DoubleField =
        doubleField("upward_braking_distance", NumericSemantic.Distance) { upwardObstacleAvoidanceBrakingDistance }
    val downwardWarningDistance: TelemetryField.DoubleField =
        doubleField("downward_warning_distance", NumericSemantic.Distance) { downwardObstacleAvoidanceWarningDistance }
    val downwardBrakingDistance: TelemetryField.DoubleField =
        doubleField("downward_braking_distance", NumericSemantic.Distance) { downwardObstacleAvoidanceBrakingDistance }

    /**
     * Callers suspend while each change is applied; nothing in this class checks a distance
     * against distanceRanges.
     */
    abstract suspend fun setAvoidanceType(type: AvoidanceType)
    abstract suspend fun setHorizontalObstacleAvoidanceEnabled(enabled: Boolean)
    abstract suspend fun setUpwardObstacleAvoidanceEnabled(enabled: Boolean)
    abstract suspend fun setDownwardObstacleAvoidanceEnabled(enabled: Boolean)
    abstract suspend fun setHorizontalObstacleAvoidanceWarningDistance(distance: Double)
    abstract suspend fun setHorizontalObstacleAvoidanceBrakingDistance(distance: Double)
    abstract suspend fun setUpwardObstacleAvoidanceWarningDistance(distance: Double)
    abstract suspend fun setUpwardObstacleAvoidanceBrakingDistance(distance: Double)
    abstract suspend fun setDownwardObstacleAvoidanceWarningDistance(distance: Double)
    abstract suspend fun setDownwardObstacleAvoidanceBrakingDistance(distance: Double)
}
