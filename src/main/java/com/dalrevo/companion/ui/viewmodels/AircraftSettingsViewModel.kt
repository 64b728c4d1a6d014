/*
 * Connects the settings screens to two stores: the aircraft reached through the RC link and the
 * app's preferences DataStore. Every aircraft command first takes the current value of the
 * aircraft flow, so a command with no aircraft present fails. Commands report in three ways:
 * request wraps them in a LiveData that emits the failure or null once, the distance setters call
 * onSuccess or onError, and handleCommand returns true, false or null. Preferences are exposed as
 * eagerly started StateFlows over the stored data. The simulator coordinates are text fields that
 * init fills once from the stored values.
 */
package com.dalrevo.companion.ui.viewmodels

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import com.dalrevo.companion.R
import com.dalrevo.companion.dataStore
import com.dalrevo.companion.datastore.PreferencesConstants
import com.dalrevo.companion.datastore.Settings
import com.dalrevo.companion.ui.screen.menu.MenuViewModel
import com.dalrevo.facade.settings.ExperimentalFeature
import com.dalrevo.facade.settings.ExperimentalFeatures
import com.dalrevo.facade.vehicle.Aircraft
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.listenAircraft
import com.dalrevo.facade.vehicle.subsystems.ObstacleAvoidance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import timber.log.Timber
import ucs.vsm.sdk.spatial.Location

/**
 * The aircraft's settings (smart RTH, battery thresholds, obstacle avoidance, simulator), set on
 * the current aircraft, and the app's experimental features and simulator preferences, kept in
 * the preferences.
 */
class AircraftSettingsViewModel(
    private val rcLink: RcLink,
    private val context: Context,
) : ViewModel(), DefaultLifecycleObserver {

    /**
     * What the obstacle avoidance does on reaching the brake distance.
     */
    enum class AvoidanceType(val type: ObstacleAvoidance.AvoidanceType) {
        Disabled(ObstacleAvoidance.AvoidanceType.Disabled),
        Break(ObstacleAvoidance.AvoidanceType.Break),
        Avoid(ObstacleAvoidance.AvoidanceType.Avoid);

        companion object {
            /**
             * first throws NoSuchElementException if the aircraft reports a type that has no entry
             * here.
             */
            fun of(state: ObstacleAvoidance.State): AvoidanceType = entries.first { it.type == state.type }
        }
    }

    /**
     * The sensing directions whose distances the pilot sets; [resourceId] names one.
     */
    enum class AvoidanceOrientation(@StringRes val resourceId: Int) {
        Horizontal(R.string.horizontal),
        Upward(R.string.upward),
        Downward(R.string.downward)
    }

    /**
     * A setting the aircraft did not take; [messageId] says which, for the pilot.
     */
    class SettingException(@StringRes val messageId: Int, cause: Throwable) : Exception(cause.message, cause)

    /**
     * All simulator and UgCS preference reads and writes below go through this DataStore; the
     * experimental features use Settings instead.
     */
    private val dataStore = context.dataStore

    /**
     * Each call below takes this flow's first value, to get the aircraft present at that moment or
     * null.
     */
    private val aircraft: Flow<Aircraft?> = listenAircraft(rcLink)

    /**
     * Null until the stored data is first read; after that a missing value becomes an empty
     * feature set, so null only means not yet loaded.
     */
    val experimentalFeatures: StateFlow<ExperimentalFeatures?> = Settings.ExperimentalFeatures
        .loadPreservedData(context)
        .map { it ?: ExperimentalFeatures(emptySet()) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val availableAvoidanceType: Flow<List<AvoidanceType>?> = aircraft.availableAvoidanceTypes.supportedAvoidanceTypes

    /**
     * Shared eagerly in viewModelScope, so it holds false until DataStore emits and then follows
     * the stored value.
     */
    val autoSimulatorEnabled: StateFlow<Boolean> = preference(PreferencesConstants.autoSimulatorEnabled, false)

    val allowToManageSimulatorFromUgcs: StateFlow<Boolean> =
        preference(PreferencesConstants.allowToManageSimulatorFromUgcs, false)

    /**
     * Kept as text so the field can hold partial input while typing; it starts empty until init
     * loads the stored value.
     */
    private val _simulatorLatitude = MutableStateFlow("")
    val simulatorLatitude: StateFlow<String> = _simulatorLatitude.asStateFlow()

    private val _simulatorLongitude = MutableStateFlow("")
    val simulatorLongitude: StateFlow<String> = _simulatorLongitude.asStateFlow()

    init {
        viewModelScope.launch {
            val preferences = dataStore.data.first()
            // compareAndSet replaces only the empty start value, so text the pilot typed before
            // the stored data arrived is kept; a missing key gives an empty string.
            _simulatorLatitude.compareAndSet("", preferences[PreferencesConstants.simulatorLatitude]?.toString().orEmpty())
            _simulatorLongitude.compareAndSet("", preferences[PreferencesConstants.simulatorLongitude]?.toString().orEmpty())
        }
    }

    /**
     * Maps each preferences snapshot to the key's value, using the default while the key is unset;
     * Eagerly starts collecting at creation, so the value is current even without a subscriber.
     */
    private fun <T> preference(key: Preferences.Key<T>, default: T): StateFlow<T> =
        dataStore.data.map { it[key] ?: default }.stateIn(viewModelScope, SharingStarted.Eagerly, default)

    /**
     * A null aircraft becomes an IllegalStateException carrying the localized message, which
     * request and the distance setters turn into an error result.
     */
    private suspend fun currentAircraft(): Aircraft =
        aircraft.first() ?: throw IllegalStateException(context.getString(R.string.aircraft_is_not_connected))

    /**
     * Runs [action]; the result holds its failure, or null.
     */
    private fun request(action: suspend () -> Unit): LiveData<Throwable?> = liveData {
        // The liveData block runs once the LiveData becomes active and emits a single value: null
        // after the action returns, or the Exception it threw.
        emit(
            try {
                action()
                null
            } catch (e: Exception) {
                Timber.e(e)
                e
            }
        )
    }

    fun switchPositionSmartRthEnabled(enabled: Boolean): LiveData<Throwable?> =
        request { currentAircraft().flightController.setSmartRthEnabled(enabled) }

    /**
     * Sets the critical (start) and low (end) battery levels, in percent.
     */
    fun changeWarnBatteryLevel(levels: ClosedFloatingPointRange<Float>): LiveData<Throwable?> = request {
        val flightController = currentAircraft().flightController
        // Percent becomes a fraction: a range of 15..30 sets critical to 0.15 and then low to 0.3;
        // if the first call throws, the second is not made.
        flightController.setCriticalBatteryLevelThreshold(levels.start / 100)
        flightController.setLowBatteryLevelThreshold(levels.endInclusive / 100)
    }

    fun updateAircraftAvoidanceType(type: AvoidanceType, coroutineScope: CoroutineScope) {
        coroutineScope.launch {
            try {
                // An aircraft without obstacle avoidance makes this do nothing through the safe
                // call; a failure, including a missing aircraft, is only logged and nothing
                // reaches the caller.
                currentAircraft().obstacleAvoidance?.setAvoidanceType(type.type)
            } catch (e: Exception) {
                Timber.e(e, context.getString(R.string.failed_to_update_avoidance_type))
            }
        }
    }

    /**
     * Runs [command] on the aircraft's obstacle avoidance: true once done, false when the aircraft
     * has none, null when it failed (a toast naming [name] tells why).
     */
    suspend fun handleCommand(
        @StringRes name: Int,
        context: Context,
        command: suspend ObstacleAvoidance.() -> Unit
    ): Boolean? {
        // Unlike currentAircraft, a missing aircraft is no error here: it returns false, just as
        // for an aircraft without obstacle avoidance.
        val obstacleAvoidance = aircraft.first()?.obstacleAvoidance ?: return false
        return try {
            obstacleAvoidance.command()
            true
        } catch (e: Exception) {
            Timber.e(e)
            // The toast uses the context passed in, which shadows the view model's context.
            Toast.makeText(context, "${context.getString(name)}: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
            null
        }
    }

    /**
     * Throws when the aircraft refuses; without obstacle avoidance the drone page is left.
     */
    suspend fun setDownwardAvoidanceEnabled(menuViewModel: MenuViewModel, enabled: Boolean) {
        // With no aircraft, or one without obstacle avoidance, the drone details are closed and
        // nothing is set.
        val obstacleAvoidance = aircraft.first()?.obstacleAvoidance ?: return menuViewModel.closeDroneDetails()
        obstacleAvoidance.setDownwardObstacleAvoidanceEnabled(enabled)
    }

    /**
     * Each direction passes its own failure message and its pair of ObstacleAvoidance setters, as
     * function references, to the shared helper.
     */
    suspend fun setHorizontalBrakingAndWarnDistance(
        distances: ClosedFloatingPointRange<Float>,
        onSuccess: (Float, Float) -> Unit,
        onError: (Throwable) -> Unit,
    ) = setBrakingAndWarnDistance(
        distances, onSuccess, onError, R.string.failed_to_change_horizontal_obstacle_avoidance_distance,
        ObstacleAvoidance::setHorizontalObstacleAvoidanceBrakingDistance,
        ObstacleAvoidance::setHorizontalObstacleAvoidanceWarningDistance
    )

    suspend fun setUpwardBrakingAndWarnDistance(
        distances: ClosedFloatingPointRange<Float>,
        onSuccess: (Float, Float) -> Unit,
        onError: (Throwable) -> Unit,
    ) = setBrakingAndWarnDistance(
        distances, onSuccess, onError, R.string.failed_to_change_upward_obstacle_avoidance_distance,
        ObstacleAvoidance::setUpwardObstacleAvoidanceBrakingDistance,
        ObstacleAvoidance::setUpwardObstacleAvoidanceWarningDistance
    )

    suspend fun setDownwardBrakingAndWarnDistance(
        distances: ClosedFloatingPointRange<Float>,
        onSuccess: (Float, Float) -> Unit,
        onError: (Throwable) -> Unit,
    ) = setBrakingAndWarnDistance(
        distances, onSuccess, onError, R.string.failed_to_change_downward_obstacle_avoidance_distance,
        ObstacleAvoidance::setDownwardObstacleAvoidanceBrakingDistance,
        ObstacleAvoidance::setDownwardObstacleAvoidanceWarningDistance
    )

    /**
     * The braking distance is the start of [distances], the warning distance its end (metres).
     */
    private suspend fun setBrakingAndWarnDistance(
        distances: ClosedFloatingPointRange<Float>,
        onSuccess: (Float, Float) -> Unit,
        onError: (Throwable) -> Unit,
        @StringRes failure: Int,
        setBraking: suspend ObstacleAvoidance.(Double) -> Unit,
        setWarning: suspend ObstacleAvoidance.(Double) -> Unit,
    ) {
        // Braking is set before warning: 2..5 sets braking to 2.0, then warning to 5.0, and
        // reports (2, 5). If braking fails, warning is not attempted; if warning fails, the
        // braking value already sent stays.
        try {
            val obstacleAvoidance = currentAircraft().obstacleAvoidance
                ?: throw IllegalStateException(context.getString(R.string.obstacle_avoidance_not_supported))
            obstacleAvoidance.setBraking(distances.start.toDouble())
            obstacleAvoidance.setWarning(distances.endInclusive.toDouble())
            onSuccess(distances.start, distances.endInclusive)
        } catch (e: Exception) {
            Timber.e(e)
            // Every failure, including a missing aircraft or a missing obstacle avoidance, is
            // wrapped with the direction's message id so the UI can name the setting that failed.
            onError(SettingException(failure, e))
        }
    }

    /**
     * Turns the aircraft's simulator on at [latitude], [longitude] (degrees, kept as the simulator
     * location) or off.
     */
    fun changeSimulatorMode(enabled: Boolean, latitude: Double?, longitude: Double?): LiveData<Throwable?> = request {
        val flightController = currentAircraft().flightController
        if (enabled) {
            // Checked only when turning on and after the aircraft lookup, so a missing aircraft is
            // reported first; a latitude of 91 or a null longitude fails here with
            // IllegalArgumentException.
            require(latitude != null && latitude in -90.0..90.0 && longitude != null && longitude in -180.0..180.0) {
                context.getString(R.string.simulator_location_invalid)
            }
            // Stored before the simulator starts, so the location is kept even if startSimulator
            // then fails.
            dataStore.edit {
                it[PreferencesConstants.simulatorLatitude] = latitude
                it[PreferencesConstants.simulatorLongitude] = longitude
            }
            flightController.startSimulator(Location.fromDegrees(latitude, longitude))
        } else {
            // Turning off ignores both coordinates.
            flightController.disableSimulator()
        }
    }

    fun setSimulatorLatitude(latitude: String) {
        // Changes only the text field; the stored location is written by changeSimulatorMode.
        _simulatorLatitude.value = latitude
    }

    fun setSimulatorLongitude(longitude: String) {
        _simulatorLongitude.value = longitude
    }

    fun setAutoSimulatorEnabled(enabled: Boolean): LiveData<Throwable?> =
        request { dataStore.edit { it[PreferencesConstants.autoSimulatorEnabled] = enabled } }

    /**
     * Read when an aircraft connects, so it takes effect after a restart.
     */
    fun allowToManageSimulatorFromUgcs(allowed: Boolean): LiveData<Throwable?> =
        request { dataStore.edit { it[PreferencesConstants.allowToManageSimulatorFromUgcs] = allowed } }

    suspend fun updateState(update: (ExperimentalFeatures) -> ExperimentalFeatures) {
        // Reads the stored features directly rather than the experimentalFeatures StateFlow, so an
        // update does not depend on that flow having loaded; missing data counts as an empty set.
        val current = Settings.ExperimentalFeatures.loadPreservedData(context).first() ?: ExperimentalFeatures(emptySet())
        Settings.ExperimentalFeatures.preserveData(context, update(current))
    }

    private suspend fun setFeature(feature: ExperimentalFeature) = updateState { it.withFeature(feature) }

    suspend fun setM300Support(enabled: Boolean) = setFeature(ExperimentalFeature.IsM300Supported(enabled))

    suspend fun useNewIconsSwitch(enabled: Boolean) = setFeature(ExperimentalFeature.UseNewIcons(enabled))

    suspend fun showActiveExecutorIndicatorSwitch(enabled: Boolean) =
        setFeature(ExperimentalFeature.ShowActiveExecutorIndicator(enabled))

    suspend fun updateAllowToMoveRouteControlButtons(enabled: Boolean) =
        setFeature(ExperimentalFeature.AllowToMoveRouteControlButtons(enabled))

    suspend fun updateAllowLowFreqObstacleTelemetry(enable: Boolean) =
        setFeature(ExperimentalFeature.AllowLowFreqObstacleTelemetry(enable))
}

/**
 * These features with [feature] in place of the one of its kind.
 */
fun ExperimentalFeatures.withFeature(feature: ExperimentalFeature): ExperimentalFeatures =
    ExperimentalFeatures(set.filterNot { it::class == feature::class }.toSet() + feature)
