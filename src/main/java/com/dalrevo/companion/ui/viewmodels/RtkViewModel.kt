/*
 * Builds the RTK screen state from the current aircraft's RTK module and runs the screen's
 * commands on that module. Each flow of the module becomes a small function that rewrites its own
 * fields. All of these functions are merged and applied in turn to one mutable state, and a single
 * reset function clears them when the module goes away. Commands look the module up at call time
 * and report failure as a Throwable, through LiveData or a callback. The NTRIP dialog's input,
 * validation and button state are kept in the same state object.
 */
package com.dalrevo.companion.ui.viewmodels

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import com.dalrevo.companion.R
import com.dalrevo.companion.dataStore
import com.dalrevo.companion.datastore.ntripSettings
import com.dalrevo.companion.datastore.setNtripSettings
import com.dalrevo.companion.ui.screen.menu.rtk.NtripType
import com.dalrevo.companion.ui.state.NtripUserInput
import com.dalrevo.companion.ui.state.NtripValidationState
import com.dalrevo.companion.ui.state.RtkUIState
import com.dalrevo.companion.ui.state.RtkUiMode
import com.dalrevo.facade.rtk.Rtk
import com.dalrevo.facade.rtk.RtkMode
import com.dalrevo.facade.rtk.RtkState
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.listenAircraft
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent
import timber.log.Timber

/**
 * The RTK menu and the top bar's RTK icon: the state of the current aircraft's RTK module, its
 * mode, positioning and accuracy switches, and the NTRIP account (kept in the preferences and
 * handed to the module).
 */
@OptIn(ExperimentalCoroutinesApi::class)
class RtkViewModel(
    private val rcLink: RcLink = KoinJavaComponent.get(RcLink::class.java),
    private val context: Context = KoinJavaComponent.get(Context::class.java),
) : ViewModel() {

    private val _uiState = MutableStateFlow(RtkUIState())
    val uiState: StateFlow<RtkUIState> = _uiState.asStateFlow()

    /**
     * Not shared: init collects it for the screen state, and currentRtk collects it anew and takes
     * only its first value for each command.
     */
    private val rtk = listenAircraft(rcLink).flatMapLatest { it?.rtk ?: flowOf(null) }

    init {
        viewModelScope.launch {
            // When there is no module, flowOf emits the reset function once. update applies each
            // function atomically, so the module's changes and the dialog edits made at the same
            // time are not lost.
            rtk.flatMapLatest { rtk -> rtk?.let(::changesOf) ?: flowOf(::disconnected) }
                .collect { change -> _uiState.update(change) }
        }
    }

    /**
     * rtkConnected becomes true only once the module's state emits. A null positioning or timeout
     * flag reads as off.
     */
    private fun changesOf(rtk: Rtk): Flow<(RtkUIState) -> RtkUIState> = merge(
        rtk.state.changes { copy(rtkConnected = true, rtkState = it) },
        rtk.mode.changes { copy(rtkUiMode = RtkUiMode.of(it)) },
        rtk.isPositioningEnabled.changes { copy(positioningEnabled = it == true) },
        rtk.isDisconnectAfterTimeOutEnabled.changes { copy(disconnectAfterTimeOutEnabled = it == true) },
        rtk.satelliteCount.changes { copy(satelliteCount = it) },
        rtk.rtkInfo.changes { copy(rtkInfo = it) },
    )

    /**
     * Each value is turned into a function of the current state, not into a finished copy, so the
     * merged sources never overwrite one another's fields with stale values.
     */
    private fun <T> Flow<T>.changes(change: RtkUIState.(T) -> RtkUIState): Flow<(RtkUIState) -> RtkUIState> =
        map { value -> { state: RtkUIState -> state.change(value) } }

    /**
     * The NTRIP dialog fields are left untouched, so an open dialog survives the module
     * disappearing.
     */
    private fun disconnected(state: RtkUIState): RtkUIState = state.copy(
        rtkConnected = false,
        rtkState = RtkState.Other.unknown,
        rtkUiMode = RtkUiMode.UNKNOWN,
        positioningEnabled = false,
        disconnectAfterTimeOutEnabled = false,
        satelliteCount = null,
        rtkInfo = null
    )

    /**
     * Null means either no aircraft or an aircraft without an RTK module; both become an exception
     * carrying a localized message.
     */
    private suspend fun currentRtk(): Rtk =
        rtk.first() ?: throw IllegalStateException(context.getString(R.string.aircraft_is_not_connected))

    /**
     * Runs [action] on the RTK module; the result holds its failure, or null.
     */
    private fun request(action: suspend (Rtk) -> Unit): LiveData<Throwable?> = liveData { emit(runOnRtk(action)) }

    /**
     * Exceptions become the return value instead of propagating, after being logged.
     */
    private suspend fun runOnRtk(action: suspend (Rtk) -> Unit): Throwable? =
        try {
            action(currentRtk())
            null
        } catch (e: Exception) {
            Timber.e(e)
            e
        }

    fun changeMode(mode: RtkUiMode): LiveData<Throwable?> = request { it.setMode(mode.rtkMode) }

    fun switchPositionEnabled(enabled: Boolean): LiveData<Throwable?> = request { it.enablePositioning(enabled) }

    /**
     * Callback form of switchPositionEnabled; onResult runs in the view model's scope, on its
     * dispatcher.
     */
    fun switchRtkPosition(enabled: Boolean, onResult: (Throwable?) -> Unit) {
        viewModelScope.launch { onResult(runOnRtk { it.enablePositioning(enabled) }) }
    }

    /**
     * Same call as disconnectAfterTimeOut, reported through a callback instead of LiveData.
     */
    fun switchMaintainAccuracy(enabled: Boolean, onResult: (Throwable?) -> Unit) {
        viewModelScope.launch { onResult(runOnRtk { it.enableDisconnectAfterTimeOut(enabled) }) }
    }

    fun disconnectAfterTimeOut(enabled: Boolean): LiveData<Throwable?> =
        request { it.enableDisconnectAfterTimeOut(enabled) }

    /**
     * Opens the NTRIP dialog with the stored account.
     */
    fun openChangingNtripSettings() {
        // Validation is reset so the loaded fields are not flagged until the user saves or edits a
        // field after a save.
        viewModelScope.launch {
            val stored = context.dataStore.data.first().ntripSettings()
            _uiState.update {
                it.copy(
                    showNtripSettingsDialog = true,
                    savedNtripUserInput = NtripUserInput.of(stored),
                    ntripValidationState = NtripValidationState(),
                    dialogButtonEnabled = true
                )
            }
        }
    }

    /**
     * Being a liveData block, the dialog closes only once the result is observed; the same holds
     * for request and saveNtripSettings.
     */
    fun cancelChangingNtripSettings(): LiveData<Throwable?> = liveData {
        _uiState.update { it.copy(showNtripSettingsDialog = false, ntripValidationState = NtripValidationState()) }
        emit(null)
    }

    fun onNtripHostChange(value: String) = editNtripInput { it.copy(ntripHost = value) }

    fun onPortChange(value: String) = editNtripInput { it.copy(port = value) }

    fun onUserChange(value: String) = editNtripInput { it.copy(user = value) }

    fun onPasswordChange(value: String) = editNtripInput { it.copy(password = value) }

    fun onMountPointChange(value: String) = editNtripInput { it.copy(mountPoint = value) }

    /**
     * All five field handlers go through here and replace only their own field of the typed input.
     */
    private fun editNtripInput(edit: (NtripUserInput) -> NtripUserInput) {
        _uiState.update {
            val input = edit(it.savedNtripUserInput)
            // Once judged, the fields are judged again as they change.
            val validation = if (it.ntripValidationState == NtripValidationState()) it.ntripValidationState
            else NtripValidationState(input)
            it.copy(savedNtripUserInput = input, ntripValidationState = validation)
        }
    }

    /**
     * Checks the typed account, stores it and connects the RTK module to the caster in NTRIP
     * mode; the dialog closes once connected. The result holds the failure, or null.
     */
    fun saveNtripSettings(): LiveData<Throwable?> = liveData {
        // The typed input is read before validation, so what the user typed stays in the dialog
        // even when it is rejected.
        val input = _uiState.value.savedNtripUserInput
        val validation = NtripValidationState(input)
        _uiState.update { it.copy(ntripValidationState = validation) }
        if (!validation.isValid()) {
            emit(IllegalArgumentException(INVALID_PARAMETERS))
            return@liveData
        }
        // The button is disabled while the store and module calls run, and finally turns it back
        // on at every exit from the try, cancellation included; the invalid-input return above
        // never disables it.
        _uiState.update { it.copy(dialogButtonEnabled = false) }
        try {
            val settings = input.toNtripSettings()
            // Stored before the module is reached, so the account is kept even when no aircraft is
            // connected and the result is an error.
            context.dataStore.edit { it.setNtripSettings(settings) }
            val rtk = currentRtk()
            rtk.updateNtripSettings(settings)
            // The mode is set only when it is not NTRIP already, so an NTRIP module just receives
            // the new account.
            if (rtk.mode.value != RtkMode.NTRIP) {
                rtk.setMode(RtkMode.NTRIP)
            }
            // The dialog closes only on success; on failure it stays open, showing the validation
            // computed above.
            _uiState.update { it.copy(showNtripSettingsDialog = false, ntripValidationState = NtripValidationState()) }
            emit(null)
        } catch (e: Exception) {
            emit(e)
        } finally {
            _uiState.update { it.copy(dialogButtonEnabled = true) }
        }
    }

    /**
     * External receivers: GGA reports are offered only for receivers the app links to (none).
     */
    fun isGga24Button(): Boolean = false

    fun isGga600Button(): Boolean = false

    /**
     * Starts or stops the NTRIP corrections.
     */
    fun startNtripOrRover() {
        // Toggles between the two modes from the flag in the current state. A failure is logged by
        // runOnRtk and is not reported to the caller.
        val mode = if (_uiState.value.streamNtripEnabled) RtkUiMode.DISABLED else RtkUiMode.NTRIP
        viewModelScope.launch { runOnRtk { it.setMode(mode.rtkMode) } }
    }

    /**
     * Starts or stops a receiver stream; the receiver-internal one is the aircraft's positioning.
     */
    fun ggaOrRoverStartStop(type: NtripType) {
        // Any other receiver type does nothing.
        if (type == NtripType.RECEIVER_INTERNAL) {
            // Read at call time, so a state showing the rover stream off enables positioning.
            val enabled = !_uiState.value.streamRoverEnabled
            viewModelScope.launch { runOnRtk { it.enablePositioning(enabled) } }
        }
    }

    companion object {
        /**
         * Message of the exception emitted when the typed NTRIP account fails validation.
         */
        const val INVALID_PARAMETERS = "Parameters are invalid!"
    }
}
