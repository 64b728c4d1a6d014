package com.dalrevo.vsm.telemetry

import kotlinx.coroutines.flow.Flow

/**
 * What a numeric field measures, so that the ground station can show it with its unit.
 */
enum class NumericSemantic {
    Latitude,
    Longitude,
    Altitude,
    Speed,
    Angle,
    Distance,
    Temperature,
    Voltage,
    Current,
    Percentage,
    RcLinkQuality,
    Count,
    Index,
}

/**
 * A named telemetry value of a subsystem whose values come from [source].
 */
sealed class TelemetryField<T>(
    val owner: Subsystem,
    val name: String,
    internal val source: () -> Flow<T?>
) {
    /**
     * The values of this field once its subsystem is registered.
     */
    fun listen(): Flow<T?> = owner.listen(this)

    override fun toString(): String = "$owner.$name"

    class BooleanField(owner: Subsystem, name: String, source: () -> Flow<Boolean?>) :
        TelemetryField<Boolean>(owner, name, source)

    class IntField(owner: Subsystem, name: String, val semantic: NumericSemantic, source: () -> Flow<Int?>) :
        TelemetryField<Int>(owner, name, source)

    class FloatField(owner: Subsystem, name: String, val semantic: NumericSemantic, source: () -> Flow<Float?>) :
        TelemetryField<Float>(owner, name, source)

    class DoubleField(owner: Subsystem, name: String, val semantic: NumericSemantic, source: () -> Flow<Double?>) :
        TelemetryField<Double>(owner, name, source)

    class StringField(owner: Subsystem, name: String, source: () -> Flow<String?>) :
        TelemetryField<String>(owner, name, source)

    class EnumField<E : Enum<E>>(owner: Subsystem, name: String, source: () -> Flow<E?>) :
        TelemetryField<E>(owner, name, source)
}

/**
 * One value of a field, tagged with the subsystem and field it belongs to.
 */
data class TelemetryValue<out T>(
    val subsystem: Subsystem,
    val field: TelemetryField<*>,
    val value: T?
)

/**
 * Fields derived from each value [T] of a shared source (see Subsystem.fieldGroup).
 */
abstract class TelemetryFieldGroup<T> {

    internal val entries = mutableListOf<Pair<String, (T) -> String?>>()

    protected fun stringField(name: String, extract: (T) -> String?) {
        entries += name to extract
    }
}
