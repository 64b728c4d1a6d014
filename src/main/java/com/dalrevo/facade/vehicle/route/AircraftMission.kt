/*
 * Defines a route in a vehicle's own format: its identity, format and transformations, a way to
 * write it out, and a deserializer to read it back. A fluent Builder assembles such a route. Its
 * setters and action steps each return a builder, so calls chain. Sub-builders for camera
 * triggers, moves, turn types, payload control and lidar calibration each lead back to their
 * parent through build().
 */
package com.dalrevo.facade.vehicle.route

import com.dalrevo.facade.route.Failsafe
import com.dalrevo.facade.route.Location
import com.dalrevo.facade.route.PayloadConfiguration
import com.dalrevo.facade.route.Speed
import com.dalrevo.facade.spatial.ReferenceSystem
import com.dalrevo.facade.vehicle.skyhub.SkyhubMission

import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/**
 * A route in a vehicle's native format; each vehicle integration implements it.
 */
interface AircraftMission {

    val id: Int

    val name: String

    val path: Path

    val format: Format

    val transformations: Set<Transformation>

    val deserializer: Deserializer

    /**
     * The callback receives the Format the mission chooses, so the caller can open a stream that
     * suits that format, for example a file with its fileExtension.
     */
    fun writeTo(lazyOutput: (format: Format) -> OutputStream)

    interface Deserializer {

        // The result is typed only as AircraftMission, whatever concrete class the deserializer
        // produces.
        fun deserialize(inputStream: InputStream): AircraftMission
    }

    /**
     * Each format carries the file extension for files of that kind; for example, Wpml maps to
     * .kmz.
     */
    enum class Format(val fileExtension: String) {

        Wpml(".kmz"),
        DjiWaypointMissionJson(".dji"),
        DjiWaypointMissionV2Json(".djiv2"),
        Skyhub(".skyr"),
    }

    interface Builder {

        fun id(id: Int): Builder

        fun guid(guid: UUID): Builder

        fun ucsId(ucsId: Int): Builder

        fun name(name: String): Builder

        fun relativeTo(relativeTo: ReferenceSystem): Builder

        fun safeAltitude(safeAltitude: Double?): Builder

        fun takeoffAltitude(takeoffAltitude: Double?): Builder

        fun takeoffPointAltitudeCorrection(takeoffAltitudePointCorrection: Double?): Builder

        fun actionsMap(actionsMap: Map<Int, Int>): Builder

        fun initialSpeed(initialSpeed: Double): Builder

        /**
         * Unlike the other setters, this one returns a nullable Builder, so chaining after it
         * needs a safe call or a non-null assertion.
         */
        fun altitudeOrigin(altitudeOrigin: Double): Builder?

        fun estimatedFlightDistance(estimatedFlightDistance: Double): Builder

        fun estimatedFlightTime(estimatedFlightTime: Double): Builder

        /**
         * Returns a sub-builder whose build() hands back a Builder, so the outer chain can
         * continue after the trigger is configured.
         */
        fun cameraTriggerStateBuilder(): CameraTriggerStateBuilder

        fun cameraTriggerByTimeBuilder(): CameraTriggerByTimeBuilder

        fun cameraTriggerByDistanceBuilder(): CameraTriggerByDistanceBuilder

        fun takeoff(): Builder

        fun land(speed: Float): Builder

        fun drop(): Builder

        fun wait(time: Float): Builder

        fun setHeading(heading: Float): Builder

        fun setPoi(location: Location): Builder

        fun resetPoi(): Builder

        /**
         * Opens a waypoint sub-builder; its build() returns a Builder for the next step of the
         * route.
         */
        fun move(): MoveBuilder

        fun startLidarRecord(): Builder

        fun stopLidarRecord(): Builder

        fun lidarCalibrationBuilder(): LidarCalibrationBuilder

        fun payloadControlBuilder(): PayloadControlBuilder

        fun failsafe(failsafe: Failsafe): Builder

        fun payload(payload: Payload?): Builder

        fun payloadConfiguration(payloadConfiguration: PayloadConfiguration?): Builder

        /**
         * The caller picks the mission type T at the call site, and nothing in this signature
         * checks that choice. Declared to throw FileNotFoundException.
         */
        @Throws(FileNotFoundException::class)
        fun <T : AircraftMission> build(): T

        interface CameraTriggerStateBuilder {

            fun on(): CameraTriggerStateBuilder

            fun off(): CameraTriggerStateBuilder

            fun singlePhoto(): CameraTriggerStateBuilder

            fun serialPhoto(): CameraTriggerStateBuilder

            fun build(): Builder
        }

        interface CameraTriggerByTimeBuilder {

            fun time(time: Float): CameraTriggerByTimeBuilder

            fun count(count: Int): CameraTriggerByTimeBuilder

            fun delay(delay: Float): CameraTriggerByTimeBuilder

            fun build(): Builder
        }

        interface CameraTriggerByDistanceBuilder {

            fun distance(distance: Float): CameraTriggerByDistanceBuilder

            fun count(count: Int): CameraTriggerByDistanceBuilder

            fun delay(delay: Float): CameraTriggerByDistanceBuilder

            fun build(): Builder
        }

        interface MoveBuilder {

            fun to(location: Location): MoveBuilder

            fun groundElevation(groundElevation: Double): MoveBuilder

            fun speed(speed: Speed): MoveBuilder

            fun cornerRadius(radius: Double?): MoveBuilder

            /**
             * Opens a third level of nesting: TurnTypeBuilder.build() returns to the MoveBuilder,
             * whose build() in turn returns to the Builder.
             */
            fun turnType(): TurnTypeBuilder

            fun withFollowTerrain(): MoveBuilder

            fun build(): Builder
        }

        interface TurnTypeBuilder {

            fun build(): MoveBuilder

            fun straight(): TurnTypeBuilder

            fun stopAndTurn(): TurnTypeBuilder

            fun bankTurn(): TurnTypeBuilder

            fun spline(): TurnTypeBuilder
        }

        /**
         * AircraftMission.Builder() builds a route for the Skyhub payload (terrain following).
         */
        companion object {
            /**
             * Through invoke, the expression AircraftMission.Builder() reads like constructing the
             * interface, but it returns a SkyhubMission.Builder.
             */
            operator fun invoke(): Builder = SkyhubMission.Builder()
        }

        interface PayloadControlBuilder {

            fun yaw(yaw: Float): PayloadControlBuilder

            fun roll(roll: Float): PayloadControlBuilder

            fun tilt(tilt: Float): PayloadControlBuilder

            fun zoomLevel(zoomLevel: Float): PayloadControlBuilder

            /**
             * Like every sub-builder here, build() returns to the parent Builder rather than
             * producing a mission; only Builder.build() yields one.
             */
            fun build(): Builder
        }

        interface LidarCalibrationBuilder {

            fun distance(distance: Double): LidarCalibrationBuilder

            fun times(times: Int): LidarCalibrationBuilder

            fun forward(): LidarCalibrationBuilder

            fun backward(): LidarCalibrationBuilder

            fun build(): Builder
        }
    }
}
