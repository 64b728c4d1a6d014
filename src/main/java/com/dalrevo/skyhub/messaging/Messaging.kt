package com.dalrevo.skyhub.messaging

/**
 * State of a Skyhub flight algorithm: idle, configured by the operator, or active (guiding).
 */
enum class AlgorithmStatus { Idle, Configured, Activate }

/**
 * State of the route a Skyhub algorithm flies.
 */
enum class MissionState { Idle, Uploaded, Executing, Paused, Completed }
