package com.dalrevo.companion.ui.state

import com.dalrevo.facade.vehicle.DeviceState

/** What the main screen shows of the aircraft: the state of its devices. */
data class AircraftData(val state: DeviceState)
