package com.dalrevo.companion.widgets.map

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrevo.companion.route.Route
import com.dalrevo.companion.route.Track
import com.dalrevo.companion.widgets.R
import com.dalrevo.companion.widgets.datastore.PreferencesConstants
import com.dalrevo.facade.MapPhrase
import com.dalrevo.facade.route.Location
import com.dalrevo.facade.vehicle.UploadedMissionCollector
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.listenAircraft
import com.dalrevo.facade.vehicle.route.AircraftMission
import com.mapbox.geojson.Point
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Waypoint [number] (from 1) of a route, at [point]. */
data class WaypointNumber(val number: Int, val point: Point)

/** The location (radians) as a map point: longitude and latitude in degrees, and the altitude. */
fun Location.toPoint(): Point = Point.fromLngLat(Math.toDegrees(lon), Math.toDegrees(lat), alt.meters)

/** The layers the map offers: the stored [style] URL, its name and its picture. */
enum class MapLayer(val style: String, val phrase: MapPhrase, val drawable: Int) {
    Satellite("mapbox://styles/mapbox/satellite-v9", MapPhrase.Satellite, R.drawable.map_satellite),
    Streets("mapbox://styles/mapbox/streets-v12", MapPhrase.MapboxStreets, R.drawable.map_normal),
    SatelliteStreets("mapbox://styles/mapbox/satellite-streets-v12", MapPhrase.SatelliteStreets, R.drawable.map_hybrid),
    Outdoors("mapbox://styles/mapbox/outdoors-v12", MapPhrase.Outdoors, R.drawable.map_terrain);

    companion object {
        /** The layer of [style]; null for a style the map does not offer. */
        fun of(style: String): MapLayer? = entries.firstOrNull { it.style == style }
    }
}

/**
 * The map's content: the chosen layer (kept in [dataStore]), the opened route with its waypoints
 * numbered from 1, the route uploaded to the current aircraft, the track it flies, its position
 * and home, and the waypoint picking of [selectionController].
 */
@OptIn(ExperimentalCoroutinesApi::class)
class MapViewModel(
    private val dataStore: DataStore<Preferences>,
    rcLink: RcLink,
    trackingService: TrackingService,
    private val selectionController: WaypointSelectionController,
    openedRoute: Flow<Route?>,
) : ViewModel() {

    val layer: StateFlow<String> = flow { dataStore.data.collect(MapViewModelLayerCollector(this)) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, MapLayer.Satellite.style)

    val route: StateFlow<List<Point>?> = flow { openedRoute.collect(MapViewModelRouteCollector(this)) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val waypoints: StateFlow<List<WaypointNumber>?> = flow { route.collect(MapViewModelWaypointsCollector(this)) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val uploadedMission: StateFlow<AircraftMission?> = rcLink.listenAircraft()
        .flatMapLatest { aircraft ->
            aircraft?.let { flow<AircraftMission?> { it.uploadingState.collect(UploadedMissionCollector(this)) } } ?: flowOf(null)
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val mission: StateFlow<List<Point>?> = flow { uploadedMission.collect(MapViewModelMissionCollector(this)) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** The waypoints of the uploaded mission the aircraft has headed to, in order; null while it flies none. */
    val track: StateFlow<List<Point>?> = combine(trackingService.track, uploadedMission, mission) { track, uploaded, points ->
        track?.takeIf { uploaded?.id == it.missionId }?.pointsOn(points)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val flightController = rcLink.listenAircraft().map { it?.flightController }

    val aircraft: StateFlow<Point?> = flightController
        .flatMapLatest { fc -> fc?.let { combine(it.latitude, it.longitude, ::point) } ?: flowOf(null) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val home: StateFlow<Point?> = flightController
        .flatMapLatest { fc -> fc?.homeLocation?.map { it?.let { home -> point(home.latitude, home.longitude) } } ?: flowOf(null) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** The waypoint picking in progress; null while none is. */
    val selection: StateFlow<WaypointSelectionController.Selection?> = selectionController.selection

    fun setLayer(style: String) {
        viewModelScope.launch { dataStore.edit { it[PreferencesConstants.chosenMapLayerPreference] = style } }
    }

    /** A tap on waypoint [number] of the opened route picks it while a selection runs. */
    fun onWaypointClick(number: Int) = selectionController.select(number)

    private fun Track.pointsOn(points: List<Point>?): List<Point>? =
        points?.let { path -> waypointIndexes.mapNotNull { path.getOrNull(it) } }

    private fun point(latitude: Double?, longitude: Double?): Point? =
        if (latitude == null || longitude == null) null else Point.fromLngLat(Math.toDegrees(longitude), Math.toDegrees(latitude))
}
