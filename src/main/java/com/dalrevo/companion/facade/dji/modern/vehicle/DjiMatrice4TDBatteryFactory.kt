/*
 * Adapts the injected DjiAircraftModel companion into a function type, so a caller gets an owner's
 * BatterySet through singleBatterySet.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle

import com.dalrevo.facade.vehicle.BatterySet
import com.dalrevo.facade.vehicle.SubsystemOwner

internal class DjiMatrice4TDBatteryFactory(
    private val companion: DjiAircraftModel.Companion,
) : (SubsystemOwner) -> BatterySet {
    override fun invoke(owner: SubsystemOwner): BatterySet = companion.singleBatterySet(owner)
}
