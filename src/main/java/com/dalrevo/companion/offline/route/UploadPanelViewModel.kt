package com.dalrevo.companion.offline.route

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrevo.companion.commands.RouteLibUploadArgs
import com.dalrevo.companion.commands.StartOption
import com.dalrevo.facade.Phrase
import com.dalrevo.facade.route.Altitude
import com.dalrevo.facade.route.Location
import com.dalrevo.facade.route.MissionAction
import com.dalrevo.facade.spatial.ReferenceSystem
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.listenAircraft
import com.dalrevo.facade.vehicle.route.validation.ValidationErrorType
import com.dalrevo.facade.vehicle.route.validation.Validator
import com.dalrevo.facade.vehicle.subsystems.FlightController
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber
import kotlin.math.abs
import kotlin.time.Duration.Companion.seconds

/**
 * The upload panel of the opened route: the takeoff point altitude correction, where the route
 * starts, the warnings about the route as it would be uploaded, and the upload itself.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class UploadPanelViewModel(
    private val library: RouteLibrary,
    rcLink: RcLink,
) : ViewModel() {

    /**
     * [takeoffPointAltitudeCorrection] is null while the entered text is no number; [startWp] is
     * the number (from 1) of the start waypoint of [StartOption.Waypoint].
     */
    data class UploadRouteUiState(
        val takeoffPointAltitudeCorrection: Double? = 0.0,
        val startFromOption: StartOption = StartOption.First,
        val startWp: Int? = null,
        val isUploading: Boolean = false,
        val error: String? = null,
    )

    sealed class UploadValidationWarning(val message: String) {
        /** The route breaks a limit of the aircraft. */
        data class RouteLimit(val type: ValidationErrorType) : UploadValidationWarning(type.message)

        /** The takeoff point is lower than the route was planned for. */
        data object TakeoffPointAltitudeLower : UploadValidationWarning(Phrase.TakeoffPointAltitudeLowerWarning.localized)

        /** The takeoff point is higher than the route was planned for. */
        data object TakeoffPointAltitudeHigher : UploadValidationWarning(Phrase.TakeoffPointAltitudeHigherWarning.localized)
    }

    private val mutableUiState = MutableStateFlow(UploadRouteUiState())
    val uiState: StateFlow<UploadRouteUiState> = mutableUiState.asStateFlow()

    private val aircraft = rcLink.listenAircraft().stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** The warnings about the opened route as it would be uploaded now, the limits first. */
    val warnings: StateFlow<List<UploadValidationWarning>> = flow<List<UploadValidationWarning>> {
        combine(
            library.openedRoute,
            aircraft,
            flow<Double?> { uiState.collect(UploadPanelViewModelAltitudeCollector(this)) }.distinctUntilChanged(),
            flow<Pair<*, *>> { uiState.collect(UploadPanelViewModelStartCollector(this)) }.distinctUntilChanged(),
        ) { route, aircraft, correction, start ->
            Inputs(route, aircraft?.flightController, correction, start.first as StartOption, start.second as Int?)
        }.mapLatest { findWarnings(it) }
            .collect(UploadPanelViewModelWarningsCollector(this))
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(), emptyList())

    private class Inputs(
        val route: OpenedRoute?,
        val flightController: FlightController?,
        val correction: Double?,
        val startFrom: StartOption,
        val startWp: Int?,
    )

    private suspend fun findWarnings(inputs: Inputs): Set<UploadValidationWarning> {
        val route = inputs.route ?: return emptySet()
        val flightController = inputs.flightController ?: return emptySet()
        val correction = inputs.correction ?: return emptySet()
        return try {
            val takeoff = withTimeoutOrNull(1.seconds) { flightController.altitudeOriginLocation.filterNotNull().first() }
                ?: return emptySet()
            val ground = route.terrain.getGroundElevation(takeoff) ?: return emptySet()
            val origin = Location.fromRadians(takeoff.latitude, takeoff.longitude, Altitude(ground + correction, ReferenceSystem.WGS84))
            buildSet {
                val difference = origin.alt.meters - route.altitudeOrigin
                if (abs(difference) > TAKEOFF_ALTITUDE_TOLERANCE) {
                    add(if (difference > 0) UploadValidationWarning.TakeoffPointAltitudeHigher else UploadValidationWarning.TakeoffPointAltitudeLower)
                }
                val validators = buildList {
                    withTimeoutOrNull(1.seconds) { flightController.maxAltitude.filterNotNull().first() }
                        ?.let { add(Validator.createRouteHeight(it, origin)) }
                    if (withTimeoutOrNull(1.seconds) { flightController.isDistanceCheckEnabled.first() } == true) {
                        withTimeoutOrNull(1.seconds) { flightController.maxDistance.filterNotNull().first() }
                            ?.let { add(Validator.createRouteDistance(it, origin)) }
                    }
                }
                val args = RouteLibUploadArgs(route.route.id, inputs.startFrom, inputs.startWp?.minus(1))
                flightController.validate(route.route.startingAt(library.firstWaypointIndex(args)), validators)
                    .forEach { add(UploadValidationWarning.RouteLimit(it)) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.w(e, "The route cannot be checked.")
            emptySet()
        }
    }

    fun setTakeoffPointAltitudeCorrection(correction: Double?) = mutableUiState.update { it.copy(takeoffPointAltitudeCorrection = correction) }

    fun setStartOption(option: StartOption) = mutableUiState.update { it.copy(startFromOption = option) }

    fun setStartWaypoint(waypointNumber: Int?) = mutableUiState.update { it.copy(startWp = waypointNumber) }

    /** The route starts at the waypoint picked on the map. */
    fun onStartWaypointPicked(waypointNumber: Int) =
        mutableUiState.update { it.copy(startFromOption = StartOption.Waypoint, startWp = waypointNumber) }

    /** The number (from 1) of the waypoint where the last run of [route] broke off; null when unknown. */
    fun breakpointWaypointNumber(route: OpenedRoute?): Int? = route?.let { library.breakpoint(it.route.id) }?.plus(1)

    /** The number of waypoints of [route]. */
    fun waypointCount(route: OpenedRoute): Int = route.route.missionActions.count { it is MissionAction.Move }

    /** Uploads the opened route as chosen; [onUploaded] runs once it is on the aircraft. */
    fun upload(onUploaded: () -> Unit) {
        val state = uiState.value
        val route = library.openedRoute.value ?: return
        val correction = state.takeoffPointAltitudeCorrection ?: return
        viewModelScope.launch {
            mutableUiState.update { it.copy(isUploading = true, error = null) }
            try {
                val flightController = checkNotNull(aircraft.value?.flightController) { Phrase.AircraftIsNotConnected.localized }
                library.upload(RouteLibUploadArgs(route.route.id, state.startFromOption, state.startWp?.minus(1)), correction, flightController)
                mutableUiState.update { it.copy(isUploading = false) }
                onUploaded()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Timber.w(e, "Failed to upload the route '%s'.", route.route.name)
                mutableUiState.update { it.copy(isUploading = false, error = e.message ?: e.toString()) }
            }
        }
    }

    companion object {
        /** How far (metres) the takeoff point may lie from the planned altitude without a warning. */
        private const val TAKEOFF_ALTITUDE_TOLERANCE = 5.0
    }
}

/** Orders the warnings: the route's limits first, then by their text. */
class UploadPanelViewModelWarningsComparator : Comparator<UploadPanelViewModel.UploadValidationWarning> {
    override fun compare(a: UploadPanelViewModel.UploadValidationWarning, b: UploadPanelViewModel.UploadValidationWarning): Int =
        compareValuesBy(a, b, { it !is UploadPanelViewModel.UploadValidationWarning.RouteLimit }, { it.message })
}
