package com.dalrevo.vsm.telemetry

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Base class for vehicle telemetry aggregation.
 * Manages the lifecycle of subsystems and owns the central [VehicleLog]
 * and the [TelemetryBufferFlow] to which all subsystems emit their data.
 */
abstract class VehicleTelemetry : Iterable<Subsystem>, AutoCloseable {

    /**
     * The coroutine scope used for all background processing within this instance.
     * Uses [SupervisorJob] to allow child coroutines to fail independently.
     */
    private val coroutineScope = CoroutineScope(
        SupervisorJob() + CoroutineExceptionHandler { _, _ -> }
    )

    /**
     * mutableSetOf keeps insertion order, so iteration and close() visit subsystems in
     * registration order. Duplicates are detected by equals/hashCode.
     */
    private val subsystems = mutableSetOf<Subsystem>()
    private val mutableFlow = TelemetryBufferFlow()

    /**
     * A shared [Flow] of all telemetry values emitted by subsystems created via [subsystem].
     */
    val flow: Flow<TelemetryValue<Any>> = mutableFlow

    /**
     * A central log of vehicle parameters and events.
     */
    val vehicleLog = VehicleLog()

    /**
     * Creates and registers a new [Subsystem] with this telemetry instance.
     *
     * The [Subsystem.Context] provided to the subsystem's [Subsystem.initialize]
     * method exposes:
     * - [Subsystem.Context.collectingScope]: The instance coroutine scope, configured with exception handling.
     * - [Subsystem.Context.collector]: The internal [TelemetryBufferFlow], allowing the subsystem to emit values into the shared flow.
     * - [Subsystem.Context.targetFlow]: The shared [flow], providing access to telemetry values from all subsystems.
     * - [Subsystem.Context.vehicleLog]: The shared [vehicleLog].
     *
     * @param T The type of [Subsystem] to create.
     * @param factory A provider that creates the telemetry subsystem.
     * @return The created and registered [Subsystem].
     * @throws IllegalStateException if the subsystem is already registered.
     */
    protected fun <T : Subsystem> subsystem(factory: () -> T): T =
        factory().apply {
            // initialize() runs before the duplicate check below, so an instance rejected there
            // has already received this context.
            initialize(object : Subsystem.Context {
                // Each getter reads the owning instance on every access instead of capturing a
                // value at creation.
                override val collectingScope: CoroutineScope
                    get() = coroutineScope
                override val collector: FlowCollector<TelemetryValue<*>>
                    get() = mutableFlow
                override val targetFlow: Flow<TelemetryValue<Any>>
                    get() = flow
                override val vehicleLog: VehicleLog
                    get() = this@VehicleTelemetry.vehicleLog
            })
        }.also {
            // A factory that returns an instance equal to one already registered fails here with
            // IllegalStateException.
            check(it !in subsystems) {
                "Subsystem '$it' is already registered."
            }
            subsystems.add(it)
        }

    /**
     * Returns an iterator over all registered subsystems.
     * @return An iterator over [Subsystem] instances.
     */
    final override fun iterator(): Iterator<Subsystem> = subsystems.iterator()

    /**
     * Cancels the telemetry scope and closes all subsystems that implement [AutoCloseable].
     * After closing all subsystems, invokes the optional [onClose] hook.
     */
    final override fun close() {
        // cancel() only requests cancellation and does not wait, so child coroutines may still be
        // finishing while subsystems close. The empty handler above drops their uncaught
        // exceptions, and SupervisorJob keeps siblings running when one fails.
        coroutineScope.cancel()
        // Only subsystems implementing AutoCloseable are closed. An exception from one close()
        // skips the remaining subsystems and onClose().
        subsystems.filterIsInstance<AutoCloseable>().forEach { it.close() }
        onClose()
    }

    /**
     * Optional hook invoked after all subsystems have been closed.
     * Subclasses can override this to release any additional resources.
     */
    @Throws(InterruptedException::class)
    protected open fun onClose() {

    }
}
