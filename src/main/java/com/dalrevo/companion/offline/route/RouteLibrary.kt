package com.dalrevo.companion.offline.route

import com.dalrevo.companion.commands.RouteLibUploadArgs
import com.dalrevo.companion.commands.StartOption
import com.dalrevo.companion.route.Route
import com.dalrevo.companion.ui.screen.main.RouteControlButtonsViewModel
import com.dalrevo.companion.utils.log.logErrors
import com.dalrevo.companion.widgets.map.WaypointSelectionController
import com.dalrevo.facade.route.Failsafe
import com.dalrevo.facade.route.FailsafeAction
import com.dalrevo.facade.route.Location
import com.dalrevo.facade.route.MissionAction
import com.dalrevo.facade.route.Payload
import com.dalrevo.facade.route.PayloadConfiguration
import com.dalrevo.facade.route.adapter.BuilderAdapters
import com.dalrevo.facade.settings.Environment
import com.dalrevo.facade.vehicle.subsystems.FlightController
import com.dalrevo.ucs.hci.facade.IUcsHciFacade
import com.dalrevo.vsm.telemetry.known.LatLon
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.koin.androidx.viewmodel.dsl.viewModelOf
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module
import org.koin.dsl.onClose
import ucs.vsm.sdk.commands.UploadArgs
import ucs.vsm.sdk.commands.commandArgsFormat
import ucs.vsm.sdk.commands.MissionAction as UcsAction

/** Where the routes of the library come from: the UgCS server, or the copies on the device. */
enum class Source { Ucs, LocalStorage }

/**
 * The route opened for upload, read from [source]; [altitudeOrigin] is the takeoff point altitude
 * (metres above mean sea level) it was planned with.
 */
data class OpenedRoute(val route: Route, val source: Source, val altitudeOrigin: Double) {

    /** The ground elevations the route knows. */
    val terrain: FlightController.Terrain = RouteTerrain(route)

    /** The height of waypoint [waypointNumber] (from 1) above the ground under it; null when unknown. */
    fun altitudeAboveGround(waypointNumber: Int): Double? =
        route.missionActions.filterIsInstance<MissionAction.Move>().getOrNull(waypointNumber - 1)
            ?.let { move -> move.groundElevation?.let { move.location.alt.meters - it } }
}

/**
 * The ground elevations of a route's waypoints: the elevation at a place is that of the nearest
 * waypoint within [MAX_DISTANCE] metres, and unknown farther from the route.
 */
private class RouteTerrain(route: Route) : FlightController.Terrain {
    private val waypoints = route.missionActions.filterIsInstance<MissionAction.Move>().filter { it.groundElevation != null }

    override fun getGroundElevation(at: LatLon): Double? {
        val place = Location.fromRadians(at.latitude, at.longitude)
        return waypoints.map { it to it.location.getHorizontalDistance(place) }
            .filter { it.second <= MAX_DISTANCE }
            .minByOrNull { it.second }
            ?.first?.groundElevation
    }

    companion object {
        const val MAX_DISTANCE = 1000.0
    }
}

/**
 * The route library: the routes of the UgCS server (through the operator session) and the copies
 * kept on the device (one file per route in [storageDirectory]), the route opened for upload, and
 * the waypoint each uploaded route last flew to (where a new run may continue).
 */
class RouteLibrary(
    private val storageDirectory: File,
    private val hciFacade: IUcsHciFacade,
    progressResolver: ActiveRouteProgressResolver,
) : AutoCloseable {

    /** A route as the library keeps it: its description and its "mission_upload" arguments. */
    @Serializable
    class StoredRoute(val info: IUcsHciFacade.RouteInfo, val route: JsonObject)

    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + logErrors())

    private val mutableOpenedRoute = MutableStateFlow<OpenedRoute?>(null)

    val openedRoute: StateFlow<OpenedRoute?> = mutableOpenedRoute.asStateFlow()

    /** The opened route itself (for the map). */
    val route: Flow<Route?> = flow { openedRoute.collect(OpenedRouteCollector(this)) }

    /** The index of the first waypoint each route was last uploaded from, by route id. */
    private val uploadedFrom = ConcurrentHashMap<Int, Int>()

    /** The index of the waypoint each uploaded route last flew to, by route id. */
    private val breakpoints = ConcurrentHashMap<Int, Int>()

    init {
        coroutineScope.launch {
            progressResolver.progress.filterNotNull().collect { progress ->
                uploadedFrom[progress.missionId]?.let { breakpoints[progress.missionId] = it + progress.currentWaypointIndex }
            }
        }
    }

    suspend fun remoteRoutes(): List<IUcsHciFacade.RouteInfo> = hciFacade.routes()

    suspend fun localRoutes(): List<IUcsHciFacade.RouteInfo> = withContext(Dispatchers.IO) {
        storageDirectory.listFiles { file -> file.name.endsWith(FILE_EXTENSION) }.orEmpty().map { read(it).info }
    }

    /** Keeps a copy of the server's route [info] on the device, replacing an older one. */
    suspend fun download(info: IUcsHciFacade.RouteInfo) {
        val stored = StoredRoute(info, hciFacade.route(info.id))
        withContext(Dispatchers.IO) {
            storageDirectory.mkdirs()
            file(info.id).writeText(format.encodeToString(StoredRoute.serializer(), stored))
        }
    }

    /** Deletes the device's copy of route [id]. */
    suspend fun delete(id: Int) {
        withContext(Dispatchers.IO) { file(id).delete() }
    }

    /** Route [info] as [source] has it. */
    suspend fun fetch(source: Source, info: IUcsHciFacade.RouteInfo): StoredRoute = when (source) {
        Source.Ucs -> StoredRoute(info, hciFacade.route(info.id))
        Source.LocalStorage -> withContext(Dispatchers.IO) { read(file(info.id)) }
    }

    /** Opens [stored] (read from [source]) for upload, in place of the opened route. */
    fun open(stored: StoredRoute, source: Source): OpenedRoute {
        val args = commandArgsFormat.decodeFromJsonElement(UploadArgs.serializer(), stored.route)
        return OpenedRoute(args.toRoute(stored.info), source, args.altitudeOrigin).also { mutableOpenedRoute.value = it }
    }

    fun closeRoute() {
        mutableOpenedRoute.value = null
    }

    /** The index of the waypoint where the last run of route [routeId] broke off; null when unknown. */
    fun breakpoint(routeId: Int): Int? = breakpoints[routeId]

    /**
     * Uploads the opened route through [flightController] from the waypoint [args] choose; the
     * takeoff point altitude is the ground elevation under it plus [altitudeOriginCorrection].
     */
    suspend fun upload(
        args: RouteLibUploadArgs,
        altitudeOriginCorrection: Double,
        flightController: FlightController
    ): FlightController.UploadResult {
        val opened = checkNotNull(openedRoute.value?.takeIf { it.route.id == args.routeId }) { "The route ${args.routeId} is not opened." }
        val firstWaypoint = firstWaypointIndex(args)
        val result = flightController.upload(opened.route.startingAt(firstWaypoint), opened.terrain, altitudeOriginCorrection)
        uploadedFrom[args.routeId] = firstWaypoint
        return result
    }

    /** The index of the waypoint a route uploaded with [args] starts at. */
    fun firstWaypointIndex(args: RouteLibUploadArgs): Int = when (args.startFrom) {
        StartOption.Breakpoint -> breakpoint(args.routeId) ?: 0
        StartOption.Waypoint -> requireNotNull(args.startWaypointIndex) { "No start waypoint is given." }
        StartOption.First, null -> 0
    }

    private fun file(id: Int) = File(storageDirectory, "$id$FILE_EXTENSION")

    private fun read(file: File): StoredRoute = format.decodeFromString(StoredRoute.serializer(), file.readText())

    override fun close() {
        coroutineScope.cancel()
    }

    companion object {
        private const val FILE_EXTENSION = ".route.json"
        private val format = Json { ignoreUnknownKeys = true }
    }
}

/** The route flown from its waypoint [index] (from 0): the actions before that waypoint are left out. */
fun Route.startingAt(index: Int): Route {
    if (index == 0) return this
    val start = missionActions.withIndex().filter { it.value is MissionAction.Move }.getOrNull(index)
    requireNotNull(start) { "The route '$name' has no waypoint ${index + 1}." }
    return copy(missionActions = missionActions.drop(start.index))
}

/** The library route of these arguments; its safe altitude is kept over the takeoff point. */
private fun UploadArgs.toRoute(info: IUcsHciFacade.RouteInfo): Route {
    val configuration = subcommands.filterIsInstance<UcsAction.PayloadConfiguration>().lastOrNull()
        ?.let { PayloadConfiguration.Lidar(it.returnMode, it.samplingRate, it.scanningMode, it.colorizedPointCloud) }
    val payload = subcommands.filterIsInstance<UcsAction.DjiPayloadInfo>().lastOrNull()?.run {
        val custom = if (payloadName != null && focalLength != null && sensorWidth != null && sensorHeight != null &&
            imageWidth != null && imageHeight != null && minShootInterval != null
        ) {
            Payload.Custom(payloadName, focalLength, sensorWidth, sensorHeight, imageWidth, imageHeight, minShootInterval)
        } else {
            null
        }
        Payload(wpmlEnumValue, wpmlSubEnumValue, custom, configuration)
    } ?: configuration?.let { Payload(null, configuration = it) }
    return Route(
        id = routeId,
        name = info.name,
        vehiclePlatform = info.vehiclePlatform,
        missionActions = subcommands.mapNotNull { with(BuilderAdapters) { it.toRouteAction() } },
        failsafe = Failsafe(FailsafeAction.valueOf(rcLostAction.name)),
        initialSpeed = initialSpeed,
        safeAltitude = safeAltitude?.minus(altitudeOrigin),
        takeoffAltitude = takeoffAltitude,
        payload = payload,
        estimatedFlightTime = estimatedFlightTime,
        estimatedFlightDistance = estimatedFlightDistance,
        isTTF = BuilderAdapters.isTTFRoute(this)
    )
}

/**
 * The route library with the progress of the flown route it follows, the map's waypoint picking,
 * and the view models of the upload panel and the route buttons, for the application's Koin
 * modules; the library keeps its routes in the environment's route storage.
 */
val routeLibraryModule = module {
    singleOf(::ActiveRouteProgressResolver)
    single { RouteLibrary(get<Environment>().routeStorageDir, get(), get()) } onClose { it?.close() }
    single { WaypointSelectionController() }
    viewModelOf(::UploadPanelViewModel)
    viewModelOf(::RouteControlButtonsViewModel)
}
