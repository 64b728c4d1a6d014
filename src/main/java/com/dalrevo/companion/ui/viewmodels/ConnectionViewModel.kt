/*
 * Turns the UgCS facade's connection state, the current aircraft's Skyhub controller and the
 * server discovery results into state flows for the UI. A server the user picks is handed to the
 * connection manager. The facade's states pass through a mapper that emits into a flow. The result
 * becomes connectionState, which in turn feeds uiState together with whether a Skyhub controller
 * is present. Both start eagerly in the view model's scope, so they hold values before any screen
 * collects them.
 */
package com.dalrevo.companion.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrevo.companion.discovery.ConnectionManager
import com.dalrevo.companion.discovery.UcsDiscoveringService
import com.dalrevo.companion.discovery.UcsServer
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.listenAircraft
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import ucs.vsm.sdk.ConnectionState
import ucs.vsm.sdk.ConnectionStateMapper
import ucs.vsm.sdk.UcsFacade

/**
 * The links the top bar shows (UgCS, Skyhub) and the UgCS servers found on the network.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ConnectionViewModel(
    ucsFacade: UcsFacade,
    discoveringService: UcsDiscoveringService,
    private val connectionManager: ConnectionManager,
    rcLink: RcLink,
) : ViewModel() {

    data class UiState(
        val ucsConnected: Boolean = false,
        val skyHubConnected: Boolean = false,
    )

    /**
     * The UgCS link as the application shows it (the connected server, and disconnecting it).
     */
    val connectionState: StateFlow<ConnectionState> =
        flow { ucsFacade.connectionState.collect(ConnectionStateMapper(this)) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, ConnectionState.NotConnected)

    /**
     * combine emits only after both sources have emitted, so until then uiState stays at UiState()
     * with both flags false. A new aircraft replaces the old one's controller flow through
     * flatMapLatest, and an aircraft with no Skyhub, or no aircraft at all, counts as not
     * connected.
     */
    val uiState: StateFlow<UiState> = combine(
        connectionState,
        listenAircraft(rcLink).flatMapLatest { aircraft ->
            aircraft?.skyhub?.controller?.map { it != null } ?: flowOf(false)
        }
    ) { connection, skyHubConnected ->
        UiState(ucsConnected = connection is ConnectionState.Connected, skyHubConnected = skyHubConnected)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, UiState())

    val activeServers: StateFlow<List<UcsServer>> = discoveringService.servers

    fun connect(server: UcsServer) = connectionManager.connect(server)
}
