package com.dalrevo.vsm.telemetry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch

enum class SubsystemType {
    FlightController,
    Gimbal,
    HorizontalObstacleDetector,
    Battery,
    Lidar,
    ObstacleAvoidance,
    User,
}

/**
 * A part of a vehicle that publishes named telemetry fields. Fields are declared in the
 * subclasses (their sources are read lazily) and start publishing once the owning
 * [VehicleTelemetry] initializes the subsystem.
 */
abstract class Subsystem(val type: SubsystemType) {

    /**
     * What the owning telemetry hands to a subsystem when it registers it.
     */
    interface Context {
        val collectingScope: CoroutineScope
        val collector: FlowCollector<TelemetryValue<*>>
        val targetFlow: Flow<TelemetryValue<Any>>
        val vehicleLog: VehicleLog
    }

    private val declaredFields = mutableListOf<TelemetryField<*>>()
    private val context = MutableStateFlow<Context?>(null)

    private val ownLog = VehicleLog()

    /**
     * The log of the owning vehicle (a log of its own while the subsystem is not registered).
     */
    protected val vehicleLog: VehicleLog
        get() = context.value?.vehicleLog ?: ownLog

    /**
     * Starts publishing every field into the context's collector. A subsystem is initialized once.
     */
    fun initialize(context: Context) {
        check(this.context.compareAndSet(null, context)) { "Subsystem '$this' is already initialized." }
        declaredFields.forEach { field -> publish(context, field) }
    }

    private fun <T> publish(context: Context, field: TelemetryField<T>) {
        context.collectingScope.launch {
            field.source().collect { context.collector.emit(TelemetryValue(this@Subsystem, field, it)) }
        }
    }

    /**
     * Suspends until the owning telemetry has initialized this subsystem, i.e. until it is fully
     * constructed and registered.
     */
    protected suspend fun awaitInitialized() {
        context.filterNotNull().first()
    }

    /**
     * The source of [field], once this subsystem has been initialized.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    internal fun <T> listen(field: TelemetryField<T>): Flow<T?> =
        context.filterNotNull().take(1).flatMapLatest { field.source() }

    protected fun <F : TelemetryField<*>> field(field: F): F = field.also { declaredFields += it }

    protected fun booleanField(name: String, source: () -> Flow<Boolean?>): TelemetryField.BooleanField =
        field(TelemetryField.BooleanField(this, name, source))

    protected fun intField(name: String, semantic: NumericSemantic, source: () -> Flow<Int?>): TelemetryField.IntField =
        field(TelemetryField.IntField(this, name, semantic, source))

    protected fun floatField(name: String, semantic: NumericSemantic, source: () -> Flow<Float?>): TelemetryField.FloatField =
        field(TelemetryField.FloatField(this, name, semantic, source))

    protected fun doubleField(name: String, semantic: NumericSemantic, source: () -> Flow<Double?>): TelemetryField.DoubleField =
        field(TelemetryField.DoubleField(this, name, semantic, source))

    protected fun stringField(name: String, source: () -> Flow<String?>): TelemetryField.StringField =
        field(TelemetryField.StringField(this, name, source))

    protected fun <E : Enum<E>> enumField(name: String, source: () -> Flow<E?>): TelemetryField.EnumField<E> =
        field(TelemetryField.EnumField(this, name, source))

    /**
     * Fields that are all derived from each value of one [source].
     */
    protected fun <T> fieldGroup(source: () -> Flow<T>, factory: () -> TelemetryFieldGroup<T>): TelemetryFieldGroup<T> =
        factory().also { group ->
            group.entries.forEach { (name, extract) -> stringField(name) { source().map(extract) } }
        }

    override fun toString(): String = "${javaClass.simpleName}($type)"
}
