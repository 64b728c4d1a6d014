package com.dalrevo.facade.vehicle.route

import com.dalrevo.facade.route.Location
import com.dalrevo.persist_state.AircraftState
import com.dalrevo.vsm.telemetry.known.LatLon
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The flight path of a route.
 */
interface Path {
    val locations: List<Location>
}

/**
 * The path of a DJI route: its waypoints with the speed (m/s) flown to each.
 */
class DjiPath(val waypoints: List<Waypoint>) : Path {
    data class Waypoint(val location: Location, val speed: Double)

    override val locations: List<Location>
        get() = waypoints.map { it.location }
}

/**
 * The payload a vehicle integration writes into its native routes.
 */
interface Payload

/**
 * A change applied to a route before it was built, which the application undoes when it reports
 * progress in route terms.
 */
sealed interface Transformation {
    /**
     * The route was started from waypoint [firstWaypoint]: native waypoint i is route waypoint
     * i + firstWaypoint.
     */
    class WpIndexTransformation(private val firstWaypoint: Int) : Transformation {
        fun transform(index: Int): Int = index + firstWaypoint
    }
}

/**
 * Gives the ids of the routes the application builds.
 */
class MissionIdentifier(start: Int = 0) {
    private val last = AtomicInteger(start)

    fun next(): Int = last.incrementAndGet()
}

/**
 * How the native commands of an uploaded route map back to the waypoints of the route it was
 * built from.
 */
class RouteMappingService {

    class IndexMap(private val parentWaypoints: Map<Int, Int>) {
        fun getParentWaypointIndex(commandIndex: Int): Int? = parentWaypoints[commandIndex]
    }

    class RouteMap(val indexMap: IndexMap)

    private val maps = ConcurrentHashMap<Int, RouteMap>()

    fun register(missionId: Int, map: RouteMap) {
        maps[missionId] = map
    }

    fun getMap(missionId: Int): RouteMap? = maps[missionId]
}

private const val ALTITUDE_ORIGIN_KEY = "altitude_origin"

fun AircraftState.writeAltitudeOrigin(altitude: Double) = write(ALTITUDE_ORIGIN_KEY, altitude.toString())

fun AircraftState.writeAltitudeOriginLocation(key: String, location: LatLon) =
    write(key, "${location.latitude},${location.longitude}")

fun AircraftState.readAltitudeOriginLocation(key: String): LatLon? =
    read(key)?.split(",")?.takeIf { it.size == 2 }?.let { (lat, lon) ->
        val latitude = lat.toDoubleOrNull()
        val longitude = lon.toDoubleOrNull()
        if (latitude != null && longitude != null) LatLon(latitude, longitude) else null
    }
