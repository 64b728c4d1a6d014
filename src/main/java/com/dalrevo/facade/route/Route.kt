/*
 * Defines the route model that the route adapters fill native builders from: speeds, turn and
 * failsafe kinds, the planned payload with its optional custom sensor and serializable settings,
 * and the sealed set of mission actions. A route is a flat, ordered list of MissionAction values.
 * Each Move opens a waypoint, and the non-move actions after it belong to that waypoint, so list
 * order carries meaning.
 */
package com.dalrevo.facade.route

import kotlinx.serialization.Serializable

data class Speed(val speed: Double)

/**
 * Constant names must match the ground station's turn types. Conversion looks them up with valueOf
 * by name, which throws IllegalArgumentException for a name missing here.
 */
enum class TurnType { StopAndTurn, Straight, BankTurn, Spline }

/**
 * Matched by name with valueOf against the ground station's RC-loss action, so renaming a constant
 * makes that conversion throw.
 */
enum class FailsafeAction { Continue, ReturnHome, Land, Wait }

/**
 * What the vehicle does on a route when the remote-controller link is lost.
 */
data class Failsafe(val rcLossAction: FailsafeAction)

/**
 * The payload a route is planned for: a WPML payload enum value (null when unknown), the sensor
 * of a custom payload and the payload settings.
 */
data class Payload(
    val wpmlEnumValue: Int?,
    val wpmlSubEnumValue: Int? = null,
    val custom: Custom? = null,
    val configuration: PayloadConfiguration? = null
) {
    data class Custom(
        val name: String,
        val focalLength: Double,
        val sensorWidth: Double,
        val sensorHeight: Double,
        val imageWidth: Int,
        val imageHeight: Int,
        val minShootInterval: Double
    )
}

/**
 * The lidar settings are its only subtype. kotlinx.serialization writes enum constants by name, so
 * renaming a constant breaks reading settings stored earlier.
 */
@Serializable
sealed class PayloadConfiguration {

    @Serializable
    data class Lidar(
        val returnMode: ReturnMode,
        val samplingRate: SamplingRate,
        val scanningMode: ScanningMode,
        val colorizedPointCloud: Boolean
    ) : PayloadConfiguration() {

        @Serializable
        enum class ReturnMode {
            SINGLE_RETURN_STRONGEST,
            DUAL_RETURN,
            TRIPLE_RETURN,
            QUADRUPLE_RETURN,
            QUINTUPLE_RETURN,
            OCTUPLE_RETURN,
            SEDECUPLE_RETURN,
        }

        @Serializable
        enum class SamplingRate {
            RATE_60K,
            RATE_80K,
            RATE_100K,
            RATE_120K,
            RATE_160K,
            RATE_180K,
            RATE_240K,
            RATE_350K,
        }

        @Serializable
        enum class ScanningMode { NON_REPETITIVE, REPETITIVE, REPETITIVE_PRO }
    }
}

/**
 * The actions of a route in flight order. A move flies to a waypoint; the other actions run at
 * the waypoint of the move before them.
 */
sealed class MissionAction {

    /**
     * Optional fields stay unset on the native move when null or false: the adapter passes
     * groundElevation only when present and switches on terrain following only when followTerrain
     * is true.
     */
    data class Move(
        val location: Location,
        val speed: Speed,
        val turnType: TurnType = TurnType.StopAndTurn,
        val cornerRadius: Double? = null,
        val groundElevation: Double? = null,
        val followTerrain: Boolean = false
    ) : MissionAction()

    data class CameraTrigger(val cameraTriggerState: State) : MissionAction() {
        enum class State { On, Off, SinglePhoto, SerialPhoto }
    }

    data class CameraTriggerByDistance(val distance: Float, val count: Int = 0, val delay: Float = 0f) : MissionAction()

    data class CameraTriggerByTime(val time: Float, val count: Int = 0, val delay: Float = 0f) : MissionAction()

    data class SetHeading(val heading: Float) : MissionAction()

    sealed class Poi : MissionAction() {
        data class SetPoi(val location: Location) : Poi()
        data object ResetPoi : Poi()
    }

    data class Land(val speed: Float = 0f) : MissionAction()

    sealed class LidarControl : MissionAction() {
        data object StartRecord : LidarControl()
        data object StopRecord : LidarControl()
    }

    data class LidarCalibration(val direction: Direction, val distance: Double, val times: Int) : MissionAction() {
        enum class Direction { Forward, Backward }
    }

    /**
     * Each null axis or zoom is left out of the native payload command, so PayloadControl(tilt =
     * -90f) sets the tilt alone.
     */
    data class PayloadControl(
        val yaw: Float? = null,
        val roll: Float? = null,
        val tilt: Float? = null,
        val zoomLevel: Float? = null
    ) : MissionAction()

    data class Wait(val time: Float) : MissionAction()

    data object Takeoff : MissionAction()

    data object Drop : MissionAction()
}
