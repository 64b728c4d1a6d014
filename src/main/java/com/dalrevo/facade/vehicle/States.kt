package com.dalrevo.facade.vehicle

import com.dalrevo.facade.LocalizedPhrase
import kotlinx.coroutines.flow.Flow

/**
 * Overall state of the devices, with a text for the operator.
 */
sealed class DeviceState(open val description: String) {
    data class Success(override val description: String) : DeviceState(description)
    data class Warning(override val description: String) : DeviceState(description)
    data class Error(override val description: String) : DeviceState(description)
    data object Unknown : DeviceState("Unknown")
}

/**
 * Health reports of the aircraft's components.
 */
abstract class Health {
    abstract val information: Flow<List<Information>>

    data class Information(val title: String, val description: String, val level: Level)

    enum class Level { Normal, Warning, Critical }
}

/**
 * Position of the flight-mode switch on the remote controller.
 */
enum class RcFlightMode { F, A, P, S, G, M, T, UNKNOWN }

/**
 * What a mission executor can do beyond flying waypoints.
 */
enum class Capability { TerrainFollowing }

/**
 * The connected aircraft is not one the application supports; [phrase] tells it to the operator.
 */
class UnsupportedVehicleException(
    message: String,
    val phrase: LocalizedPhrase.Instance
) : Exception(message) {
    override fun getLocalizedMessage(): String = phrase.localized
}
