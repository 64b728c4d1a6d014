/*
 * Provides a Lidar for a SubsystemOwner by forwarding each invoke to the companion's supportLidar.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle

import com.dalrevo.facade.vehicle.Lidar
import com.dalrevo.facade.vehicle.SubsystemOwner

private class DjiMatrice350RTKLidar(companion: DjiAircraftModel.Companion) : (SubsystemOwner) -> Lidar by companion::supportLidar
