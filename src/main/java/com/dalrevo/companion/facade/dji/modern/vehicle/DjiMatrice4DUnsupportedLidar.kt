/*
 * Forwards to the companion's unsupportedLidar; the Nothing? return type means every call yields
 * null.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle

import com.dalrevo.facade.vehicle.SubsystemOwner

private class DjiMatrice4DUnsupportedLidar(companion: DjiAircraftModel.Companion) : (SubsystemOwner) -> Nothing? by companion::unsupportedLidar
