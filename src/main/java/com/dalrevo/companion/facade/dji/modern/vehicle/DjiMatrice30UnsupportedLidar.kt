/*
 * Forwards to the companion's unsupportedLidar; because the return type is Nothing?, every call
 * yields null.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle

import com.dalrevo.facade.vehicle.SubsystemOwner

private class DjiMatrice30UnsupportedLidar(companion: DjiAircraftModel.Companion) : (SubsystemOwner) -> Nothing? by companion::unsupportedLidar
