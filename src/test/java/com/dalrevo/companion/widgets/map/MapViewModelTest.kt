/*
 * Checks the map view model against the running app: its stored layer choice, the numbered
 * waypoints of the opened route, and the mission and flight track it shows while the aircraft
 * flies the uploaded route. The view model reads the preferences store, three objects resolved
 * from Koin and the opened-route flow. The test drives those inputs and polls the view model's
 * state flows with app.await. The flight part uploads and starts the route through the aircraft's
 * flight controller. It then records each distinct track until the mission ends and both mission
 * and track clear.
 */
package com.dalrevo.companion.widgets.map

import com.dalrevo.companion.AppStart
import com.dalrevo.companion.createAppComposeRule
import com.dalrevo.companion.dataStore
import com.dalrevo.companion.route.Route
import com.dalrevo.companion.widgets.datastore.PreferencesConstants
import com.dalrevo.facade.route.Altitude
import com.dalrevo.facade.route.Failsafe
import com.dalrevo.facade.route.FailsafeAction
import com.dalrevo.facade.route.Location
import com.dalrevo.facade.route.MissionAction
import com.dalrevo.facade.route.Speed
import com.dalrevo.facade.spatial.ReferenceSystem
import com.dalrevo.facade.vehicle.subsystems.FlightController
import com.dalrevo.vsm.telemetry.known.LatLon
import com.mapbox.geojson.Point
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import ucs.vsm.sdk.model.VehiclePlatform

@RunWith(RobolectricTestRunner::class)
class MapViewModelTest {

    @get:Rule
    val app = AppStart()

    /** Drives the screens' frames (their animations would otherwise keep the looper busy). */
    @get:Rule
    val compose = createAppComposeRule()

    /** Three waypoints northwards from the stand-in aircraft, 60 m above its take-off point. */
    private val route = Route(
        id = 5,
        name = "north",
        vehiclePlatform = VehiclePlatform.DjiMatrice350RTK,
        missionActions = listOf(0.0, 0.0005, 0.001).map { north ->
            MissionAction.Move(Location.fromDegrees(46.775536 + north, 8.344837, Altitude(1897.0, ReferenceSystem.WGS84)), Speed(5.0))
        },
        failsafe = Failsafe(FailsafeAction.ReturnHome),
        initialSpeed = 5.0
    )

    @Test
    fun theMapKeepsItsLayerNumbersTheOpenedRoutesWaypointsAndFollowsTheTrackOfItsFlight() {
        val main = app.startMain()
        val koin = GlobalContext.get()
        val openedRoute = MutableStateFlow<Route?>(null)
        // Each koin.get() resolves by the constructor parameter's type, so the view model gets
        // whatever the started app registered.
        val map = MapViewModel(main.dataStore, koin.get(), koin.get(), koin.get(), openedRoute)

        // The layer is a stored setting, satellite until one is chosen.
        app.await { map.layer.value == MapLayer.Satellite.style }
        map.setLayer(MapLayer.Outdoors.style)
        // The store is read directly, so the check proves the choice was saved and not only held
        // in memory.
        app.await { runBlocking { main.dataStore.data.first()[PreferencesConstants.chosenMapLayerPreference] } == MapLayer.Outdoors.style }
        app.await { map.layer.value == MapLayer.Outdoors.style }

        openedRoute.value = route
        app.await { map.waypoints.value != null }
        // Expected values are made with the same toPoint conversion, giving Mapbox points in the
        // form the view model exposes.
        val points = route.missionActions.map { (it as MissionAction.Move).location.toPoint() }
        // Waypoints are numbered from 1 in route order, so the third move gets number 3.
        assertEquals(points.mapIndexed { index, point -> WaypointNumber(index + 1, point) }, map.waypoints.value)

        // Uploaded and flown, the route shows as the mission, and the waypoints headed to as the track.
        val aircraft = app.aircraft()
        // Flat ground at 1837 m under the route. With the moves at 1897 m WGS84, that puts them 60
        // m above the ground.
        val ground = object : FlightController.Terrain {
            override fun getGroundElevation(at: LatLon): Double = 1837.0
        }
        runBlocking { aircraft.flightController.upload(route, ground, 0.0) }
        app.await { map.mission.value?.size == 3 }
        // Latitudes alone tell the three moves apart, because they all share one longitude.
        assertEquals(points.map { it.latitude() }, map.mission.value!!.map { it.latitude() })
        val missionPoints = map.mission.value!!
        runBlocking { aircraft.missionExecutor.start() }
        val shown = mutableListOf<List<Point>>()
        // Recording each distinct track inside the wait keeps every growth step. The wait ends
        // only after the flight is over and both mission and track have cleared.
        app.await {
            map.track.value?.let { if (shown.lastOrNull() != it) shown += it }
            shown.isNotEmpty() && map.mission.value == null && map.track.value == null
        }
        // The track grows by a waypoint of the mission as the aircraft heads to the next, and
        // goes with the finished route.
        assertTrue(shown.size >= 2)
        assertEquals(1, shown.first().size)
        // Each recorded track must equal the previous one plus exactly one point at the end, so
        // the track grows one waypoint at a time and never reorders.
        shown.zipWithNext().forEach { (before, after) -> assertEquals(before, after.dropLast(1)) }
        // Every track point must be one of the mission's waypoints, not a sampled aircraft
        // position.
        assertTrue(shown.last().all { it in missionPoints })
    }
}
