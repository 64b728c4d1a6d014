package com.dalrevo.skyhub.messaging.vsm_to_skyhub_messages

/**
 * Starts (or resumes) the route of an algorithm.
 */
sealed class StartMissionMsg {
    class Ttf : StartMissionMsg()
    data object Grasshopper : StartMissionMsg()
}

/**
 * Pauses the route of an algorithm.
 */
sealed class PauseMissionMsg {
    class Ttf : PauseMissionMsg()
    data object Grasshopper : PauseMissionMsg()
}
