/*
 * Provides a BatterySet for a SubsystemOwner by forwarding each invoke to the companion's
 * twoBatteriesSet.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle

import com.dalrevo.facade.vehicle.BatterySet
import com.dalrevo.facade.vehicle.SubsystemOwner

private class DjiMatrice350RTKTwoBatteries(companion: DjiAircraftModel.Companion) : (SubsystemOwner) -> BatterySet by companion::twoBatteriesSet
