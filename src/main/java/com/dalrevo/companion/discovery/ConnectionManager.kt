package com.dalrevo.companion.discovery

import com.dalrevo.companion.utils.log.logErrors
import com.dalrevo.ucs.hci.facade.IUcsHciFacade
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import timber.log.Timber
import ucs.vsm.sdk.UcsFacade

/**
 * Keeps the app connected to one discovered UgCS server: the one the operator chose while it is
 * found, else the first one found. The vehicle link ([UcsFacade]) and the operator session
 * ([IUcsHciFacade]) connect to it together and reconnect after [RECONNECT_DELAY_MILLIS] when
 * the connection ends; choosing another server moves them there.
 */
class ConnectionManager(
    private val ucsFacade: UcsFacade,
    private val hciFacade: IUcsHciFacade,
    discoveringService: UcsDiscoveringService
) : AutoCloseable {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + logErrors())

    private val chosen = MutableStateFlow<UcsServer?>(null)

    val server: StateFlow<UcsServer?> =
        combine(discoveringService.servers, chosen) { servers, choice ->
            choice?.takeIf { it in servers } ?: servers.firstOrNull()
        }.stateIn(scope, SharingStarted.Eagerly, null)

    init {
        scope.launch {
            server.collectLatest { server ->
                while (server != null) {
                    try {
                        coroutineScope {
                            val operatorSession = launch { hciFacade.connect(server.address) }
                            ucsFacade.connect(server.address, server.version)
                            operatorSession.cancel()
                        }
                    } catch (e: IOException) {
                        Timber.w("Connection to UgCS at %s failed: %s", server.host, e.message)
                    }
                    delay(RECONNECT_DELAY_MILLIS)
                }
            }
        }
    }

    /**
     * Connects to [server] instead of the current one.
     */
    fun connect(server: UcsServer) {
        chosen.value = server
    }

    override fun close() = scope.cancel()

    companion object {
        private const val RECONNECT_DELAY_MILLIS = 3_000L
    }
}
