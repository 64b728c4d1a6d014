package com.dalrevo.facade.vehicle

import kotlinx.coroutines.flow.StateFlow

/**
 * What the aircraft's autopilot is doing.
 */
sealed class AutopilotState {
    data object Unknown : AutopilotState()

    /**
     * On the ground; [isReadyToTakeoff] is false while something prevents a takeoff.
     */
    data class StandingBy(val isReadyToTakeoff: Boolean) : AutopilotState()

    data object TakingOff : AutopilotState()

    /**
     * In the air under manual control; not [controllable] when the pilot cannot take over
     * directly (e.g. after losing the payload that guided the flight).
     */
    data class Hovering(val controllable: Boolean) : AutopilotState()

    /**
     * Flying automatically, guided by [owner].
     */
    data class Guided(val owner: Owner) : AutopilotState() {
        enum class Owner { FlightController, Skyhub }
    }

    data object Landing : AutopilotState()

    data object ReturningToHome : AutopilotState()
}

interface Autopilot {
    val state: StateFlow<AutopilotState>

    suspend fun takeoff()

    suspend fun land()

    suspend fun returnHome()

    /**
     * Stops the current automatic manoeuvre and holds position.
     */
    suspend fun hold()

    /**
     * Return-to-home modes for a smart-RTH aircraft: the simple mode flies straight home when
     * armed, the smart mode plans the return on the ground. Autopilots without this distinction
     * keep their single mode.
     */
    suspend fun switchToSimpleMode() = Unit

    suspend fun switchToSmartMode() = Unit
}
