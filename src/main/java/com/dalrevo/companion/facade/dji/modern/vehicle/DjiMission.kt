/*
 * Wraps a WPML mission, made of a template and a wayline document, as an AircraftMission. The
 * mission's DjiPath of waypoints is read from the template once, at construction. writeTo zips
 * both documents under fixed wpmz paths. The nested Deserializer reads those same two entries back
 * from the zipped bytes and adds the id, name, kmz path and altitude origin it holds itself.
 * Instances come only from create or the Deserializer, and newBuilder hands out a
 * DjiMissionBuilder.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle

import com.dalrevo.companion.facade.dji.modern.vehicle.mission.DjiRouteReader
import com.dalrevo.facade.route.Altitude
import com.dalrevo.facade.route.Location
import com.dalrevo.facade.spatial.ReferenceSystem
import com.dalrevo.facade.vehicle.route.AircraftMission
import com.dalrevo.facade.vehicle.route.AircraftMission.Format
import com.dalrevo.facade.vehicle.route.DjiPath
import com.dalrevo.facade.vehicle.route.Transformation

import java.io.File
import java.io.InputStream
import java.io.OutputStream

import kml.Point

import kotlinx.serialization.Serializable

import ucs.vsm.sdk.model.VehiclePlatform

import wpml.Wpml
import wpml.WpmlDocument
import wpml.WpmlFolder
import wpml.WpmlPlacemark
import wpml.WpmlService
import wpml.builder.WpmlMission
import wpml.mapping.HeightMode

class DjiMission private constructor(
    override val id: Int,
    override val name: String,
    val wpmlMission: WpmlMission,
    val kmzFilePath: String,
    val altitudeOrigin: Double,
    override val transformations: Set<Transformation> = setOf()
) : AircraftMission {

    /**
     * Built eagerly from the template, so a template with an unexpected layout or AGL height mode
     * makes construction throw.
     */
    override val path: DjiPath = getPath(wpmlMission.template)

    /**
     * Holds the values that the zipped stream does not carry, so deserialize can rebuild an equal
     * mission from the bytes written by writeTo.
     */
    override val deserializer: AircraftMission.Deserializer = Deserializer(
        id,
        name,
        kmzFilePath,
        altitudeOrigin
    )

    override val format: Format = Format.Wpml

    /**
     * The zip is built first; lazyOutput is called with Format.Wpml only afterwards, to obtain the
     * stream it is written to.
     */
    override fun writeTo(lazyOutput: (Format) -> OutputStream) =
        WpmlService.zipWpmlFiles(
            wpmlMission.template,
            wpmlMission.wayline,
            TEMPLATE_PATH,
            WAYLINES_PATH,
            RES_PATH,
        ).writeTo(lazyOutput(format))

    @Serializable
    class Deserializer(
        private val id: Int,
        private val name: String,
        private val kmzFilePath: String,
        private val altitudeOrigin: Double,
    ) : AircraftMission.Deserializer {

        override fun deserialize(inputStream: InputStream): AircraftMission {
            // The whole stream is buffered because each readWpmlFromInputStream call consumes its
            // stream, and two independent streams over the same bytes are needed to pull out the
            // two entries.
            val bytes = inputStream.readBytes()
            val waylineStream = bytes.inputStream()
            val templateStream = bytes.inputStream()
            return DjiMission(
                id = id,
                name = name,
                wpmlMission = WpmlMission(
                    wayline = DjiRouteReader.readWpmlFromInputStream(
                        waylineStream,
                        WAYLINES_PATH
                    ),
                    template = DjiRouteReader.readWpmlFromInputStream(
                        templateStream,
                        TEMPLATE_PATH
                    )
                ),
                kmzFilePath = kmzFilePath,
                altitudeOrigin = altitudeOrigin
            )
        }
    }

    /**
     * Expects the template's feature to be a WpmlDocument whose first feature is the WpmlFolder of
     * placemarks; each placemark's first geometry must be a Point; otherwise a cast or index
     * exception is thrown.
     */
    private fun getPath(wpml: Wpml): DjiPath {
        val document = wpml.feature as WpmlDocument
        val missionPlacemarks = document.featureList[0] as WpmlFolder
        // The folder's height mode decides how each placemark height is converted to the WGS84
        // altitude stored on every waypoint.
        val referenceSystem = missionPlacemarks.waylineCoordinateSysParam.heightMode.toReferenceSystem()

        return DjiPath(
            waypoints = missionPlacemarks.featureList.mapIndexed { index, feature ->
                val placemark = feature as WpmlPlacemark
                val geometry = placemark.geometryList[0] as Point
                val coordinates = geometry.coordinates.split(",")
                // For RTSP, heights are relative, so altitudeOrigin is added: height 50 with
                // origin 120.5 gives 170.5; the WGS84 branch uses the height unchanged.
                val altitude = when (referenceSystem) {
                    ReferenceSystem.RTSP -> placemark.height + altitudeOrigin
                    ReferenceSystem.WGS84 -> placemark.height
                    ReferenceSystem.EGM96 -> placemark.height + placemark.ellipsoidHeight
                    // Any folder in AGL height mode aborts the whole path, so such a mission can
                    // be neither created nor deserialized.
                    ReferenceSystem.AGL -> throw UnsupportedOperationException("AGL is not supported")
                }

                // KML coordinates are "longitude,latitude[,altitude]", so longitude comes first.
                val longitude = coordinates[0].toDouble()
                val latitude = coordinates[1].toDouble()

                DjiPath.Waypoint(
                    location = Location.fromDegrees(
                        latitude = latitude,
                        longitude = longitude,
                        altitude = Altitude(
                            altitude = altitude,
                            referenceSystem = ReferenceSystem.WGS84
                        )
                    ),
                    // The first waypoint uses the global transitional speed, others the speed of the previous placemark
                    speed = if (index == 0) {
                        document.missionConfig.globalTransitionalSpeed
                    } else {
                        (missionPlacemarks.featureList[index - 1] as WpmlPlacemark).waypointSpeed
                    }
                )
            }
        )
    }

    /**
     * HeightMode.EGM96 maps to ReferenceSystem.WGS84, so EGM96 heights take the unchanged-height
     * branch in getPath.
     */
    private fun HeightMode.toReferenceSystem() =
        when (this) {
            HeightMode.AGL -> ReferenceSystem.AGL
            HeightMode.RTSP -> ReferenceSystem.RTSP
            HeightMode.EGM96 -> ReferenceSystem.WGS84
        }

    companion object {

        /**
         * These entry names are shared by writeTo and deserialize, so a stream written by one is
         * found by the other only while they match.
         */
        private const val TEMPLATE_PATH = "wpmz/template.kml"
        private const val WAYLINES_PATH = "wpmz/waylines.wpml"
        private const val RES_PATH = "wpmz/res"

        /**
         * Builds a mission with an empty transformation set.
         */
        internal fun create(
            id: Int,
            name: String,
            wpmlMission: WpmlMission,
            kmzFilePath: String,
            altitudeOrigin: Double
        ): DjiMission =
            DjiMission(id, name, wpmlMission, kmzFilePath, altitudeOrigin)

        fun newBuilder(
            missionExecutorDir: File,
            vehiclePlatform: VehiclePlatform
        ): AircraftMission.Builder =
            DjiMissionBuilder(missionExecutorDir, vehiclePlatform)
    }
}
