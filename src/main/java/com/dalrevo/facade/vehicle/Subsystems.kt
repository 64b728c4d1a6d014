package com.dalrevo.facade.vehicle

import com.dalrevo.facade.vehicle.subsystems.Battery
import com.dalrevo.vsm.telemetry.Subsystem
import com.dalrevo.vsm.telemetry.SubsystemType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf

/**
 * Registers subsystems with the vehicle that owns them, so that their telemetry is published.
 */
interface SubsystemOwner {
    fun <T : Subsystem> register(factory: () -> T): T
}

/**
 * A lidar payload; its presence lets routes record point clouds.
 */
open class Lidar : Subsystem(SubsystemType.Lidar)

/**
 * The batteries of an aircraft, the first being the main one.
 */
class BatterySet(private val batteries: List<Battery>) : Iterable<Battery> by batteries {

    /**
     * The lowest level among the batteries that report one (0..1).
     */
    val remainingPowerLevel: Flow<Float?> =
        combineAll({ levels -> levels.filterNotNull().minOrNull() }) { it.remainingPowerLevel }

    val mainVoltage: Flow<Float?> = batteries.firstOrNull()?.voltage ?: flowOf(null)

    /**
     * The sum of the batteries' currents, once every battery reports one.
     */
    val current: Flow<Float?> = combineAll({ currents ->
        if (currents.isEmpty() || currents.any { it == null }) null else currents.sumOf { it!!.toDouble() }.toFloat()
    }) { it.current }

    private fun combineAll(reduce: (List<Float?>) -> Float?, select: (Battery) -> Flow<Float?>): Flow<Float?> =
        if (batteries.isEmpty()) flowOf(null)
        else combine(batteries.map(select)) { values -> reduce(values.toList()) }
}

/**
 * Builds the batteries with [factories] and registers each with [owner].
 */
fun batterySet(owner: SubsystemOwner, vararg factories: () -> Battery): BatterySet =
    BatterySet(factories.map { owner.register(it) })
