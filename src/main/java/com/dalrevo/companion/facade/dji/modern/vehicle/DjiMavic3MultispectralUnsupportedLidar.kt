package com.dalrevo.companion.facade.dji.modern.vehicle

import com.dalrevo.facade.vehicle.SubsystemOwner

/**
 * Return type Nothing? allows only null or a throw, never a lidar object.
 */
internal class DjiMavic3MultispectralUnsupportedLidar(
    private val owner: DjiAircraftModel.Companion,
) : (SubsystemOwner) -> Nothing? {
    override fun invoke(ownerRef: SubsystemOwner): Nothing? = owner.unsupportedLidar(ownerRef)
}
