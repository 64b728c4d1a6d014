package com.dalrevo.skyhub.messaging.vsm_to_skyhub_messages

/**
 * The flight algorithms of the payload, by the code the mission messages carry.
 */
enum class Algorithm(val code: Int) { TerrainFollowing(1), Grasshopper(2) }

/**
 * Starts (or resumes) the route of an algorithm.
 */
sealed class StartMissionMsg(val algorithm: Algorithm) {
    class Ttf : StartMissionMsg(Algorithm.TerrainFollowing)
    data object Grasshopper : StartMissionMsg(Algorithm.Grasshopper)
}

/**
 * Pauses the route of an algorithm.
 */
sealed class PauseMissionMsg(val algorithm: Algorithm) {
    class Ttf : PauseMissionMsg(Algorithm.TerrainFollowing)
    data object Grasshopper : PauseMissionMsg(Algorithm.Grasshopper)
}
