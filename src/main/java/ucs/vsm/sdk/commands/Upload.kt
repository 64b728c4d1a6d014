/*
 * Defines the argument classes that command handlers decode from the station's JSON, above all
 * those of "mission_upload", whose header carries the route's actions as a list of MissionAction
 * entries. Every field takes its wire name from Name, which commandArgsFormat's naming strategy
 * reads. Each list entry picks its subclass by the SerialName in its "type" field, for example
 * {"type":"wait","time":2.0}. A field with a default may be left out, and a missing field without
 * one makes decoding fail. UploadResult and MissionActionsMap describe what an upload produced,
 * down to the action each native waypoint came from.
 */
package ucs.vsm.sdk.commands

import com.dalrevo.facade.route.PayloadConfiguration.Lidar
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Arguments of "mission_upload": the route header and its actions in flight order. Angles are in
 * radians, altitudes in metres above mean sea level, speeds in m/s.
 */
@Serializable
class UploadArgs(
    @Name("route_id")
    val routeId: Int,
    @Name("route_name")
    val routeName: String = "",
    @Name("altitude_origin")
    val altitudeOrigin: Double,
    @Name("safe_altitude")
    val safeAltitude: Double? = null,
    @Name("takeoff_altitude")
    val takeoffAltitude: Double? = null,
    @Name("initial_speed")
    val initialSpeed: Double = 0.0,
    @Name("rc_lost_action")
    val rcLostAction: FailsafeAction = FailsafeAction.ReturnHome,
    @Name("estimated_flight_distance")
    val estimatedFlightDistance: Double = 0.0,
    @Name("estimated_flight_time")
    val estimatedFlightTime: Double = 0.0,
    @Name("terrain_following")
    val terrainFollowing: Boolean = false,
    @Name("subcommands")
    val subcommands: List<MissionAction> = emptyList()
) : CommandArgs

/**
 * Read by constant name as written, such as "ReturnHome"; UploadArgs falls back to ReturnHome when
 * rc_lost_action is absent.
 */
@Serializable
enum class FailsafeAction { Continue, ReturnHome, Land, Wait }

/**
 * Outcome of an upload: the route id, the map from native waypoint index to the index of the
 * route action that produced it (null when the default one applies), and a status text.
 */
class UploadResult(
    val routeId: Int,
    val actionsMap: Map<Int, Int>?,
    val status: String?
)

/**
 * Example: for [Takeoff, Move, Wait, Move, Move] the moves sit at indices 1, 3 and 4, so the map
 * is {0: 1, 1: 3, 2: 4}; a route without moves gives an empty map.
 */
object MissionActionsMap {
    /**
     * Each waypoint the vehicle flies is one move action, in order: waypoint k maps to the index
     * of the k-th move among [subcommands].
     */
    fun buildDefault(subcommands: List<MissionAction>): Map<Int, Int> =
        subcommands.withIndex()
            .filter { it.value is MissionAction.Move }
            .mapIndexed { waypoint, action -> waypoint to action.index }
            .toMap()
}

/**
 * Used by DjiPayloadInfo, which falls back to Mount0 when mount_position is absent.
 */
@Serializable
enum class MountPosition { Mount0, Mount1, Mount2 }

/**
 * The actions of a route as the ground station sends them (subcommands of "mission_upload").
 */
@Serializable
sealed class MissionAction : CommandArgs {

    /**
     * The only action that MissionActionsMap.buildDefault counts as a waypoint; latitude,
     * longitude, altitude and speed must be present, and the other fields fall back to their
     * defaults.
     */
    @Serializable
    @SerialName("move")
    class Move(
        @Name("latitude") val latitude: Double,
        @Name("longitude") val longitude: Double,
        @Name("altitude_amsl") val altitudeAmsl: Double,
        @Name("ground_elevation") val groundElevation: Double? = null,
        @Name("speed") val speed: Double,
        @Name("turn_type") val turnType: TurnType = TurnType.StopAndTurn,
        @Name("corner_radius") val cornerRadius: Double? = null,
        @Name("follow_terrain") val followTerrain: Boolean = false
    ) : MissionAction()

    /**
     * Nested in MissionAction but not a subclass of it, so its values are not among the subcommand
     * names that the sealed descriptor lists.
     */
    @Serializable
    enum class TurnType { StopAndTurn, Straight, BankTurn, Spline }

    /**
     * Has no default for time, so a wait entry without it fails to decode.
     */
    @Serializable
    @SerialName("wait")
    class Wait(@Name("time") val time: Double) : MissionAction()

    @Serializable
    @SerialName("set_heading")
    class SetHeading(@Name("heading") val heading: Double) : MissionAction()

    /**
     * All three coordinates are required, and the altitude is above mean sea level.
     */
    @Serializable
    @SerialName("set_poi")
    class SetPoi(
        @Name("latitude") val latitude: Double,
        @Name("longitude") val longitude: Double,
        @Name("altitude_amsl") val altitudeAmsl: Double
    ) : MissionAction()

    /**
     * Carries no fields, and any extra keys in its entry are ignored.
     */
    @Serializable
    @SerialName("reset_poi")
    data object ResetPoi : MissionAction()

    /**
     * Its State enum is reused by CameraTriggerArgs for a trigger outside a route.
     */
    @Serializable
    @SerialName("camera_trigger")
    class CameraTrigger(@Name("state") val state: State) : MissionAction() {
        @Serializable
        enum class State { On, Off, SinglePhoto, SerialPhoto }
    }

    /**
     * Only time is required; count and delay fall back to zero.
     */
    @Serializable
    @SerialName("camera_trigger_by_time")
    class CameraTriggerByTime(
        @Name("time") val time: Double,
        @Name("count") val count: Int = 0,
        @Name("delay") val delay: Float = 0f
    ) : MissionAction()

    @Serializable
    @SerialName("camera_trigger_by_distance")
    class CameraTriggerByDistance(
        @Name("distance") val distance: Double,
        @Name("count") val count: Int = 0,
        @Name("delay") val delay: Float = 0f
    ) : MissionAction()

    /**
     * Every field is optional and stays null when absent, so a handler can tell it apart from an
     * explicit zero.
     */
    @Serializable
    @SerialName("payload_control")
    class PayloadControl(
        @Name("tilt") val tilt: Float? = null,
        @Name("roll") val roll: Float? = null,
        @Name("yaw") val yaw: Float? = null,
        @Name("zoom_level") val zoomLevel: Float? = null
    ) : MissionAction()

    @Serializable
    @SerialName("takeoff")
    data object Takeoff : MissionAction()

    /**
     * Speed falls back to 0 when absent.
     */
    @Serializable
    @SerialName("land")
    class Land(@Name("speed") val speed: Float = 0f) : MissionAction()

    @Serializable
    @SerialName("drop")
    data object Drop : MissionAction()

    /**
     * The class is named for the lidar, but its wire name is "recording_control", and that is also
     * the subcommand name offered.
     */
    @Serializable
    @SerialName("recording_control")
    class LidarControl(@Name("start") val start: Boolean) : MissionAction()

    /**
     * Distance and times are required; forward defaults to true.
     */
    @Serializable
    @SerialName("lidar_calibration")
    class LidarCalibration(
        @Name("distance") val distance: Double,
        @Name("times") val times: Int,
        @Name("forward") val forward: Boolean = true
    ) : MissionAction()

    /**
     * Its three modes take their types from the Lidar payload configuration, and all three must be
     * present.
     */
    @Serializable
    @SerialName("payload_configuration")
    class PayloadConfiguration(
        @Name("return_mode") val returnMode: Lidar.ReturnMode,
        @Name("sampling_rate") val samplingRate: Lidar.SamplingRate,
        @Name("scanning_mode") val scanningMode: Lidar.ScanningMode,
        @Name("colorized_point_cloud") val colorizedPointCloud: Boolean = false
    ) : MissionAction()

    /**
     * The payload of the route as a WPML payload enum value, and the sensor of a custom payload.
     */
    @Serializable
    @SerialName("payload_info")
    class DjiPayloadInfo(
        @Name("wpml_enum_value") val wpmlEnumValue: Int,
        @Name("wpml_sub_enum_value") val wpmlSubEnumValue: Int? = null,
        @Name("mount_position") val mountPosition: MountPosition = MountPosition.Mount0,
        @Name("payload_name") val payloadName: String? = null,
        @Name("focal_length") val focalLength: Double? = null,
        @Name("sensor_width") val sensorWidth: Double? = null,
        @Name("sensor_height") val sensorHeight: Double? = null,
        @Name("image_width") val imageWidth: Int? = null,
        @Name("image_height") val imageHeight: Int? = null,
        @Name("min_shoot_interval") val minShootInterval: Double? = null
    ) : MissionAction()
}

/**
 * These aliases let code in this package name these actions without the MissionAction prefix.
 */
typealias LidarControl = MissionAction.LidarControl
typealias LidarCalibration = MissionAction.LidarCalibration
typealias Drop = MissionAction.Drop
typealias PayloadConfiguration = MissionAction.PayloadConfiguration
typealias DjiPayloadInfo = MissionAction.DjiPayloadInfo

@Serializable
class EnableSimulatorArgs(
    @Name("latitude") val latitude: Double,
    @Name("longitude") val longitude: Double
) : CommandArgs

@Serializable
class CameraTriggerArgs(@Name("state") val state: MissionAction.CameraTrigger.State) : CommandArgs

@Serializable
class RemoteIdConfigureDroneArgs(
    @Name("serial_number") val serialNumber: String,
    @Name("description") val description: String? = null
) : CommandArgs

@Serializable
class RemoteIdConfigureOperatorArgs(
    @Name("operator_id") val operatorId: String,
    @Name("latitude") val latitude: Double? = null,
    @Name("longitude") val longitude: Double? = null
) : CommandArgs

@Serializable
class RemoteIdEnableArgs(@Name("enabled") val enabled: Boolean) : CommandArgs

/**
 * Every axis defaults to zero, so an empty argument object decodes to all-zero inputs.
 */
@Serializable
class DirectControlArgs(
    @Name("pitch") val pitch: Double = 0.0,
    @Name("roll") val roll: Double = 0.0,
    @Name("yaw") val yaw: Double = 0.0,
    @Name("throttle") val throttle: Double = 0.0
) : CommandArgs

/**
 * altitude_amsl may be left out and is then null.
 */
@Serializable
class SetHomeArgs(
    @Name("latitude") val latitude: Double,
    @Name("longitude") val longitude: Double,
    @Name("altitude_amsl") val altitudeAmsl: Double? = null
) : CommandArgs

/**
 * Both limits are optional whole numbers, so a decimal value such as 120.5 fails to decode into an
 * Int.
 */
@Serializable
class SetFenceArgs(
    @Name("max_distance") val maxDistance: Int? = null,
    @Name("max_altitude") val maxAltitude: Int? = null
) : CommandArgs
