/*
 * Defines the standard flight-controller telemetry: subclasses implement one flow per known value,
 * and construction registers a named field for each one through the Subsystem helpers. Later,
 * initialize launches one collection per field into the vehicle's telemetry. Each field holds a
 * lambda rather than the flow, because this init block runs before the subclass properties are
 * initialized; the abstract getters are read only when a field's source is invoked. The protected
 * helpers let a subclass register optional fields with fixed names and semantics. They must be
 * called during construction, since initialize publishes only the fields declared by then.
 */
package com.dalrevo.vsm.telemetry.known.subsystems

import com.dalrevo.vsm.telemetry.NumericSemantic
import com.dalrevo.vsm.telemetry.Subsystem
import com.dalrevo.vsm.telemetry.SubsystemType
import com.dalrevo.vsm.telemetry.TelemetryField
import com.dalrevo.vsm.telemetry.known.AutopilotStatus
import com.dalrevo.vsm.telemetry.known.ControlMode
import com.dalrevo.vsm.telemetry.known.FlightMode
import com.dalrevo.vsm.telemetry.known.GpsFixType
import com.dalrevo.vsm.telemetry.known.LatLon
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The telemetry of a flight controller as the ground station knows it: position, attitude,
 * speeds, fix and state. Subclasses supply the sources; the fields below publish them, and the
 * helpers let subclasses add the other known fields.
 */
abstract class FlightController : Subsystem(SubsystemType.FlightController) {

    /**
     * Each getter is read again every time a field's source is invoked, at publish and at each
     * listen call.
     */
    abstract val downlinkPresent: Flow<Boolean?>
    abstract val uplinkPresent: Flow<Boolean?>
    abstract val latitude: Flow<Double?>
    abstract val longitude: Flow<Double?>
    abstract val altitudeRaw: Flow<Float?>
    abstract val pitch: Flow<Float?>
    abstract val roll: Flow<Float?>
    abstract val heading: Flow<Float?>
    abstract val course: Flow<Float?>
    abstract val groundSpeed: Flow<Float?>
    abstract val verticalSpeed: Flow<Float?>
    abstract val homeLocation: Flow<LatLon?>
    abstract val isFlying: Flow<Boolean?>
    abstract val isArmed: Flow<Boolean?>
    abstract val autopilotStatus: Flow<AutopilotStatus?>
    abstract val gpsFix: Flow<GpsFixType?>
    abstract val satelliteCount: Flow<Int?>
    abstract val controlMode: Flow<ControlMode?>
    abstract val flightMode: Flow<FlightMode?>

    /**
     * Kept as a public property, unlike the fields of the init block, so other code can listen to
     * is_armed; because it is declared before init, it is the first field registered.
     */
    val isArmedField: TelemetryField.BooleanField = booleanField("is_armed") { isArmed }

    init {
        booleanField("downlink_present") { downlinkPresent }
        booleanField("uplink_present") { uplinkPresent }
        doubleField("latitude", NumericSemantic.Latitude) { latitude }
        doubleField("longitude", NumericSemantic.Longitude) { longitude }
        floatField("altitude_raw", NumericSemantic.Altitude) { altitudeRaw }
        floatField("pitch", NumericSemantic.Angle) { pitch }
        floatField("roll", NumericSemantic.Angle) { roll }
        floatField("heading", NumericSemantic.Angle) { heading }
        floatField("course", NumericSemantic.Angle) { course }
        floatField("ground_speed", NumericSemantic.Speed) { groundSpeed }
        floatField("vertical_speed", NumericSemantic.Speed) { verticalSpeed }
        // The two home fields each read homeLocation on their own, so it is collected twice; a
        // null location gives null for both coordinates.
        doubleField("home_latitude", NumericSemantic.Latitude) { homeLocation.map { it?.latitude } }
        doubleField("home_longitude", NumericSemantic.Longitude) { homeLocation.map { it?.longitude } }
        booleanField("is_flying") { isFlying }
        enumField("autopilot_status") { autopilotStatus }
        enumField("gps_fix_type") { gpsFix }
        intField("satellite_count", NumericSemantic.Count) { satelliteCount }
        enumField("control_mode") { controlMode }
        enumField("flight_mode") { flightMode }
    }

    /**
     * Each helper call registers a new field, so calling one twice publishes two fields with the
     * same name.
     */
    protected fun remainingPowerLevelField(source: () -> Flow<Float?>) =
        floatField("main_battery_level", NumericSemantic.Percentage, source)

    protected fun mainVoltageField(source: () -> Flow<Float?>) =
        floatField("main_voltage", NumericSemantic.Voltage, source)

    protected fun currentField(source: () -> Flow<Float?>) =
        floatField("main_current", NumericSemantic.Current, source)

    protected fun lowBatteryLevelThresholdField(source: () -> Flow<Float?>) =
        floatField("low_battery_threshold", NumericSemantic.Percentage, source)

    protected fun criticalBatteryLevelThresholdField(source: () -> Flow<Float?>) =
        floatField("critical_battery_threshold", NumericSemantic.Percentage, source)

    protected fun isSimulatorField(source: () -> Flow<Boolean?>) = booleanField("is_simulator", source)

    protected fun airSpeedField(source: () -> Flow<Double?>) = doubleField("air_speed", NumericSemantic.Speed, source)

    protected fun currentCommandField(source: () -> Flow<Int?>) =
        intField("current_command", NumericSemantic.Index, source)

    protected fun currentMissionIdField(source: () -> Flow<Int?>) =
        intField("current_mission_id", NumericSemantic.Index, source)

    protected fun nativeFlightModeField(source: () -> Flow<String?>) = stringField("native_flight_mode", source)

    protected fun rcLatitudeField(source: () -> Flow<Double?>) =
        doubleField("rc_latitude", NumericSemantic.Latitude, source)

    protected fun rcLongitudeField(source: () -> Flow<Double?>) =
        doubleField("rc_longitude", NumericSemantic.Longitude, source)

    protected fun autopilotStatusTextField(source: () -> Flow<String?>) = stringField("autopilot_status_text", source)

    /**
     * Reports the altitude origin on the same scale as the GPS fix, from NONE up to RTK_FIXED.
     */
    protected fun altitudeOriginQualityField(source: () -> Flow<GpsFixType?>) =
        enumField("altitude_origin_quality", source)

    /**
     * altitude_amsl shares the Altitude semantic with altitude_raw; only the name tells them
     * apart.
     */
    protected fun altitudeAmslField(source: () -> Flow<Float?>) =
        floatField("altitude_amsl", NumericSemantic.Altitude, source)
}
