/*
 * Wraps the companion's unsupportedLidar as a function of an owner; the Nothing? type means any
 * normal return is null.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle

import com.dalrevo.facade.vehicle.SubsystemOwner

internal class DjiMatrice4TDUnsupportedLidar(
    private val companion: DjiAircraftModel.Companion,
) : (SubsystemOwner) -> Nothing? {
    override fun invoke(owner: SubsystemOwner): Nothing? = companion.unsupportedLidar(owner)
}
