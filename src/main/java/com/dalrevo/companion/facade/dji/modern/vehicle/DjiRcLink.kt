/*
 * Bridges the DJI Mobile SDK to the app's RcLink abstraction by exposing the currently connected
 * remote controller as a state flow. A link is created either by initialize, which suspends until
 * the SDK finishes initializing and the app registration succeeds or fails, or by createSimulator,
 * which binds a simulated key manager and payload center into Koin instead. On construction, each
 * link collects the RC connection key and, under rcMutex, creates, replaces or clears its
 * DjiRemoteController as the connection state or serial number changes. onDestroy closes the
 * controller and cancels the scope, which stops that collection.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle

import android.content.Context
import com.dalrevo.facade.settings.AppSettings
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facades.dji.msdk5.asException
import dji.sdk.keyvalue.key.RemoteControllerKey
import dji.v5.common.error.IDJIError
import dji.v5.common.register.DJISDKInitEvent
import dji.v5.manager.SDKManager
import dji.v5.manager.aircraft.payload.PayloadIndexType
import dji.v5.manager.interfaces.IKeyManager
import dji.v5.manager.interfaces.IPayloadCenter
import dji.v5.manager.interfaces.SDKManagerCallback
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import java.util.concurrent.atomic.AtomicInteger
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.slf4j.LoggerFactory
import ucs.vsm.sdk.commands.ExecutableCommand

class DjiRcLink private constructor(

    internal val djiSettings: AppSettings,

    internal val applicationCommands: List<ExecutableCommand> = listOf()

): RcLink {

    /**
     * Logs failures from coroutines launched in coroutineScope so they are not lost.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        log.error("Unhandled RC link exception caught.", throwable)
    }

    /**
     * With the SupervisorJob, a failing child coroutine does not cancel the scope or its other
     * children.
     */
    private val coroutineScope = CoroutineScope(
        Dispatchers.Default + SupervisorJob() + exceptionHandler
    )

    /**
     * Null while no RC is connected; a new value is published whenever the controller is replaced.
     */
    override val rc = MutableStateFlow<DjiRemoteController?>(null)

    internal val rcMutex = Mutex()

    companion object {

        internal val log = LoggerFactory.getLogger(DjiRcLink::class.java)

        private val idCounter = AtomicInteger(0)

        // Set by both factories, and initialize throws while it is non-null.
        internal var instance: RcLink? = null

        suspend fun initialize(context: Context, properties: AppSettings, commands: List<ExecutableCommand>): RcLink {
            // Resumes only from the SDK callbacks, either with the new link after registration
            // succeeds or with the converted error after it fails.
            return suspendCancellableCoroutine { continuation ->
                if (instance != null) {
                    throw IllegalStateException("Dji SDK is already initialized.")
                }
                SDKManager.getInstance().apply {
                    init(context, object : SDKManagerCallback {
                        override fun onRegisterSuccess() {
                            log.debug("Called 'onRegisterSuccess'.")
                            DjiRcLink(properties, commands).also { instance = it }
                                .also { continuation.resume(it) }
                        }

                        override fun onRegisterFailure(djiError: IDJIError) {
                            log.error("Called 'onRegisterFailure' {djiError: $djiError}.")
                            continuation.resumeWithException(djiError.asException())
                        }

                        override fun onProductDisconnect(product: Int) {
                            log.debug("Called 'onProductDisconnect' {product: $product}.")
                        }

                        override fun onProductConnect(product: Int) {
                            log.debug("Called 'onProductConnect' {product: $product}.")
                        }

                        override fun onProductChanged(product: Int) {
                            log.debug("Called 'onProductChanged' {product: $product}.")
                        }

                        override fun onInitProcess(
                            djisdkInitEvent: DJISDKInitEvent,
                            totalProcess: Int
                        ) {
                            log.debug(
                                "Called 'onInitProcess' {event: '{}', totalProcess: '{}'}.",
                                djisdkInitEvent, totalProcess
                            )
                            // Registration has to be done after init is complete.
                            if (djisdkInitEvent == DJISDKInitEvent.INITIALIZE_COMPLETE) {
                                // registerApp is called on the SDKManager through apply, and its
                                // outcome arrives in onRegisterSuccess or onRegisterFailure.
                                registerApp()
                            }
                        }

                        override fun onDatabaseDownloadProgress(current: Long, total: Long) {
                            log.debug("Called 'onDatabaseDownloadProgress' {current: $current, total: $total}.")
                        }
                    })
                }
            }
        }

        /**
         * Creates an RC link with simulator settings without initializing the DJI SDK
         * and stores it as the current instance. The simulated aircraft's key store and Skyhub
         * payload serve as the key manager and the payload center.
         */
        fun createSimulator(context: Context): RcLink {
            val simulator = DjiKeyManagerSimulator(context)
            loadKoinModules(module {
                single<IKeyManager> { simulator.keyManager }
                // Only the main payload index is mapped, and it points to the simulator's payload
                // manager.
                single<IPayloadCenter> { IPayloadCenter { mapOf(PayloadIndexType.LEFT_OR_MAIN to simulator.payloadManager) } }
            })
            // Built with no application commands, so the default empty list is used.
            return DjiRcLink(AppSettings("Simulator", null)).also { instance = it }
        }
    }

    /**
     * A per-instance number that is used only in log messages.
     */
    private val id = idCounter.incrementAndGet()

    init {
        log.debug("RC link #$id is created.")
        // collect handles one value at a time, so connection changes are processed in the order
        // they arrive.
        coroutineScope.launch {
            flow(RemoteControllerKey.KeyConnection)
                .filterNotNull()
                .collect { handleConnection(it) }
        }
    }

    private suspend fun handleConnection(connected: Boolean) {
        log.info(if (connected) "RC has been connected." else "RC has been disconnected.")
        // Holding the lock makes the close-and-replace of rc one step with respect to other
        // holders of rcMutex.
        rcMutex.withLock {
            if (!connected) {
                rc.value?.close()
                rc.value = null
            } else {
                try {
                    // Waits for the first non-null serial number for at most 10 seconds.
                    withTimeout(10000.milliseconds) {
                        val sn = flow(RemoteControllerKey.KeySerialNumber)
                            .filterNotNull().first()
                        // If a reconnect reports the same serial, the existing controller is kept.
                        // If it reports a different serial, the old controller is closed and a new
                        // one is built below. If no controller exists yet, one is simply created.
                        if (rc.value?.sn != sn) {
                            rc.value?.close()
                            rc.value = null
                        }
                        if (rc.value == null) {
                            rc.value = DjiRemoteController(sn, applicationCommands, djiSettings)
                        }
                    }
                } catch (e: TimeoutCancellationException) {
                    log.error("Failed to initialize DjiRemoteController.", e)
                }
            }
        }
    }

    /**
     * Closes the controller before cancelling the scope, so no collector is left to create a new
     * controller afterwards.
     */
    override fun onDestroy() {
        rc.value?.close()
        rc.value = null
        coroutineScope.cancel()
        log.debug("RC link #${id} has been destroyed.")
    }
}
