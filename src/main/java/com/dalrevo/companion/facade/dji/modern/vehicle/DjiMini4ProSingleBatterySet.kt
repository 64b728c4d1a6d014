/*
 * A function reference to the companion's singleBatterySet, to be called later.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle

internal val djiMini4ProSingleBatterySet = DjiAircraftModel.Companion::singleBatterySet
