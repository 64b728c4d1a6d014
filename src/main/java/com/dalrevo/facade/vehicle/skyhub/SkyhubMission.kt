/*
 * Builds, writes and reads the terrain-following routes a Skyhub payload flies. The Builder
 * accepts the full route-building interface but keeps only the id, name, ucsId, altitude origin
 * and each move's position, height over the ground and speed; every other setting and action
 * returns the builder unchanged. Each move's MoveBuilder appends a Waypoint when it is built, and
 * build wraps the collected list in an immutable Content. writeTo writes Content as JSON, and
 * Deserializer reads that JSON back, which is how MissionExecutorBase keeps and restores the
 * route.
 */
package com.dalrevo.facade.vehicle.skyhub

import com.dalrevo.facade.route.Altitude
import com.dalrevo.facade.route.Failsafe
import com.dalrevo.facade.route.Location
import com.dalrevo.facade.route.PayloadConfiguration
import com.dalrevo.facade.route.Speed
import com.dalrevo.facade.spatial.ReferenceSystem
import com.dalrevo.facade.vehicle.route.AircraftMission
import com.dalrevo.facade.vehicle.route.Path
import com.dalrevo.facade.vehicle.route.Payload
import com.dalrevo.facade.vehicle.route.Transformation
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/**
 * A terrain-following route flown by a Skyhub payload: its waypoints (radians, metres above the
 * ground, m/s). The route file (.skyr) is the JSON of [Content].
 */
class SkyhubMission(private val content: Content) : AircraftMission {

    /**
     * Every property lacks a default, so each key must be present when decoding; ignoreUnknownKeys
     * only tolerates extra keys. The property names are the JSON keys of the route file.
     */
    @Serializable
    data class Content(
        val id: Int,
        val name: String,
        val ucsId: Int,
        val altitudeOrigin: Double?,
        val waypoints: List<Waypoint>
    )

    /**
     * height is metres above the ground and speed is metres per second.
     */
    @Serializable
    data class Waypoint(val latitude: Double, val longitude: Double, val height: Double, val speed: Double)

    override val id: Int get() = content.id
    override val name: String get() = content.name
    override val format: AircraftMission.Format = AircraftMission.Format.Skyhub
    /**
     * Empty, so no index shift has to be undone when progress is reported.
     */
    override val transformations: Set<Transformation> = emptySet()
    /**
     * Kept as a property so MissionExecutorBase can store it with the polymorphic serializer next
     * to the route bytes.
     */
    override val deserializer: AircraftMission.Deserializer = Deserializer()

    /**
     * Built once from the waypoints, with every altitude marked AGL because height is over the
     * ground.
     */
    override val path: Path = object : Path {
        override val locations: List<Location> = content.waypoints.map {
            Location.fromRadians(it.latitude, it.longitude, Altitude(it.height, ReferenceSystem.AGL))
        }
    }

    override fun writeTo(lazyOutput: (format: AircraftMission.Format) -> OutputStream) {
        // The stream comes from lazyOutput for the Skyhub format and is closed by use after the
        // JSON text is written.
        lazyOutput(format).use { it.write(json.encodeToString(Content.serializer(), content).toByteArray()) }
    }

    @Serializable
    class Deserializer : AircraftMission.Deserializer {
        /**
         * Reads the whole stream as UTF-8 text and decodes it with the shared lenient Json.
         */
        override fun deserialize(inputStream: InputStream): AircraftMission =
            SkyhubMission(json.decodeFromString(Content.serializer(), inputStream.readBytes().decodeToString()))
    }

    /**
     * Collects the moves of a route; the Skyhub follows the terrain along them, so height above
     * the ground is what it keeps. Actions at waypoints are not flown by the Skyhub.
     */
    class Builder : AircraftMission.Builder {
        /**
         * When a setter is never called, the route gets id 0, an empty name and ucsId 0.
         */
        private var id = 0
        private var name = ""
        private var ucsId = 0
        /**
         * Stays null unless altitudeOrigin is called; each move reads it when that move is built.
         */
        private var altitudeOrigin: Double? = null
        private val waypoints = mutableListOf<Waypoint>()

        override fun id(id: Int) = apply { this.id = id }
        /**
         * These setters are accepted and ignored, so callers can drive any builder the same way.
         */
        override fun guid(guid: UUID) = this
        override fun ucsId(ucsId: Int) = apply { this.ucsId = ucsId }
        override fun name(name: String) = apply { this.name = name }
        override fun relativeTo(relativeTo: ReferenceSystem) = this
        override fun safeAltitude(safeAltitude: Double?) = this
        override fun takeoffAltitude(takeoffAltitude: Double?) = this
        override fun takeoffPointAltitudeCorrection(takeoffAltitudePointCorrection: Double?) = this
        override fun actionsMap(actionsMap: Map<Int, Int>) = this
        override fun initialSpeed(initialSpeed: Double) = this
        override fun altitudeOrigin(altitudeOrigin: Double) = apply { this.altitudeOrigin = altitudeOrigin }
        override fun estimatedFlightDistance(estimatedFlightDistance: Double) = this
        override fun estimatedFlightTime(estimatedFlightTime: Double) = this
        /**
         * The action builders return Ignored, whose build hands this builder back with nothing
         * added.
         */
        override fun cameraTriggerStateBuilder(): AircraftMission.Builder.CameraTriggerStateBuilder = Ignored(this)
        override fun cameraTriggerByTimeBuilder(): AircraftMission.Builder.CameraTriggerByTimeBuilder = Ignored(this)
        override fun cameraTriggerByDistanceBuilder(): AircraftMission.Builder.CameraTriggerByDistanceBuilder = Ignored(this)
        override fun takeoff() = this
        override fun land(speed: Float) = this
        override fun drop() = this
        override fun wait(time: Float) = this
        override fun setHeading(heading: Float) = this
        override fun setPoi(location: Location) = this
        override fun resetPoi() = this
        /**
         * Each call returns a fresh MoveBuilder; a waypoint is added only when that move's build
         * is called.
         */
        override fun move(): AircraftMission.Builder.MoveBuilder = MoveBuilder()
        override fun startLidarRecord() = this
        override fun stopLidarRecord() = this
        override fun lidarCalibrationBuilder(): AircraftMission.Builder.LidarCalibrationBuilder = Ignored(this)
        override fun payloadControlBuilder(): AircraftMission.Builder.PayloadControlBuilder = Ignored(this)
        override fun failsafe(failsafe: Failsafe) = this
        override fun payload(payload: Payload?) = this
        override fun payloadConfiguration(payloadConfiguration: PayloadConfiguration?) = this

        @Suppress("UNCHECKED_CAST")
        override fun <T : AircraftMission> build(): T {
            // At least one move must have been built, otherwise an IllegalStateException is
            // thrown.
            check(waypoints.isNotEmpty()) { "A Skyhub route needs at least one waypoint." }
            // toList copies the waypoints, so moves added later do not change a route already
            // built; the cast fails at the call site unless T accepts a SkyhubMission.
            return SkyhubMission(Content(id, name, ucsId, altitudeOrigin, waypoints.toList())) as T
        }

        /**
         * An inner class so build can append to the outer waypoints and read altitudeOrigin.
         */
        private inner class MoveBuilder : AircraftMission.Builder.MoveBuilder {
            private var location: Location? = null
            private var groundElevation: Double? = null
            private var speed: Speed? = null

            override fun to(location: Location) = apply { this.location = location }
            override fun groundElevation(groundElevation: Double) = apply { this.groundElevation = groundElevation }
            override fun speed(speed: Speed) = apply { this.speed = speed }
            override fun cornerRadius(radius: Double?) = this
            /**
             * The turn type is dropped; build returns this MoveBuilder so the move can continue.
             */
            override fun turnType(): AircraftMission.Builder.TurnTypeBuilder = object : AircraftMission.Builder.TurnTypeBuilder {
                override fun build() = this@MoveBuilder
                override fun straight() = this
                override fun stopAndTurn() = this
                override fun bankTurn() = this
                override fun spline() = this
            }
            /**
             * A no-op because every Skyhub route already follows the terrain.
             */
            override fun withFollowTerrain() = this

            override fun build(): AircraftMission.Builder {
                val location = checkNotNull(location) { "A move needs a location." }
                val speed = checkNotNull(speed) { "A move needs a speed." }
                // Zero or negative speed throws IllegalArgumentException before anything is added.
                require(speed.speed > 0) { "Speed cannot be less or equal 0." }
                // Height over the ground: AGL as given, otherwise over the ground elevation.
                val height = when (location.alt.relativeTo) {
                    // Other systems go to the else branch: a 150 m altitude over 120 m ground
                    // elevation gives 30 m; with no elevation but an altitude origin of 100 it
                    // gives 50 m; with neither it stays 150 m.
                    ReferenceSystem.AGL -> location.alt.meters
                    else -> location.alt.meters - (groundElevation ?: altitudeOrigin ?: 0.0)
                }
                waypoints += Waypoint(location.lat, location.lon, height, speed.speed)
                // Returns the outer builder so calls can continue the route.
                return this@Builder
            }
        }

        /**
         * The builders of actions the Skyhub does not fly: their settings are dropped.
         */
        private class Ignored(
            private val builder: AircraftMission.Builder
        ) : AircraftMission.Builder.CameraTriggerStateBuilder,
            AircraftMission.Builder.CameraTriggerByTimeBuilder,
            AircraftMission.Builder.CameraTriggerByDistanceBuilder,
            AircraftMission.Builder.LidarCalibrationBuilder,
            AircraftMission.Builder.PayloadControlBuilder {
            override fun on() = this
            override fun off() = this
            override fun singlePhoto() = this
            override fun serialPhoto() = this
            override fun time(time: Float) = this
            override fun count(count: Int) = this
            override fun delay(delay: Float) = this
            override fun distance(distance: Float) = this
            override fun distance(distance: Double) = this
            override fun times(times: Int) = this
            override fun forward() = this
            override fun backward() = this
            override fun yaw(yaw: Float) = this
            override fun roll(roll: Float) = this
            override fun tilt(tilt: Float) = this
            override fun zoomLevel(zoomLevel: Float) = this
            /**
             * Every setting above is dropped; building returns the route builder unchanged.
             */
            override fun build() = builder
        }
    }

    companion object {
        /**
         * Shared by writeTo and Deserializer so that both write and read the same JSON form.
         */
        private val json = Json { ignoreUnknownKeys = true }
    }
}
