/*
 * Tracks whether the DJI RTK module is connected and publishes a matching Rtk instance, or null,
 * through the rtk state flow. A coroutine started at construction collects the SDK's RTK system
 * state and rebuilds the instance on each connection change. close cancels that collection and
 * clears the value.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle

import com.sph.kotlin.logErrors
import com.dalrevo.companion.facade.dji.modern.rtk.DjiRtk
import com.dalrevo.facade.rtk.NtripSettings
import com.dalrevo.facade.rtk.Rtk
import com.dalrevo.facade.vehicle.RtkLink
import com.dalrevo.facades.dji.msdk5.listenRTKSystemState
import dji.v5.manager.interfaces.IRTKCenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import org.koin.java.KoinJavaComponent
import org.slf4j.LoggerFactory

class DjiRtkLink(settings: NtripSettings) : RtkLink, AutoCloseable {

    /**
     * SupervisorJob keeps a failing child coroutine from cancelling the scope itself.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob() + logErrors())

    private val _rtk = MutableStateFlow<Rtk?>(null)
    /**
     * This is a read-only view written only by this class, and it is null until a connected state
     * arrives, while disconnected, and after close.
     */
    override val rtk: StateFlow<Rtk?> = _rtk.asStateFlow()

    init {
        // The lazy delegate resolves IRTKCenter from Koin on first access, which happens inside
        // the launched coroutine rather than in the constructor.
        val djiRtkCenter by KoinJavaComponent.inject<IRTKCenter>(IRTKCenter::class.java)

        coroutineScope.launch {
            // Only changes of rtkConnected pass distinctUntilChanged, so the emitted flags false,
            // true, true, false produce null, one new instance, then null again.
            djiRtkCenter.listenRTKSystemState()
                .map { it.rtkConnected }
                .distinctUntilChanged()
                .collect { connected ->
                    // Release the previous RTK instance before replacing it
                    (_rtk.value as? AutoCloseable)?.close()

                    _rtk.value = when (connected) {
                        true -> {
                            logger.debug("RTK module connected.")
                            // Empty settings mean no stored account, which NTRIP mode asks for.
                            DjiRtk.create(settings.takeIf { it != NtripSettings() })
                        }

                        false -> {
                            logger.warn("RTK module disconnected.")
                            null
                        }
                    }
                }
        }
    }

    /**
     * Stops state collection, then closes the current RTK instance; rtk is null after this.
     */
    override fun close() {
        // Cancelling first stops further state changes from being collected before the current
        // instance is closed.
        coroutineScope.cancel()
        (_rtk.value as? AutoCloseable)?.close()
        _rtk.value = null
    }

    companion object {
        private val logger = LoggerFactory.getLogger(DjiRtkLink::class.java)
    }
}
