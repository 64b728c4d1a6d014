package com.dalrevo.facade.settings

import com.dalrevo.facade.rtk.NtripSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.io.File

/**
 * Settings the vehicle facade reads: the application version and, through [source], the
 * operator's stored settings. Without a source (e.g. the simulator link) every stored setting has
 * its default: no experimental features, UCS may not manage the simulator, empty NTRIP settings,
 * not an experimental build.
 */
class AppSettings(
    val version: String,
    private val source: Source?
) {
    /**
     * Where the stored settings come from (the application's preferences).
     */
    interface Source {
        val experimentalFeatures: Flow<ExperimentalFeatures>
        val allowToManageSimulatorFromUgcs: Boolean
        val ntripSettings: NtripSettings?
        val isExperimentalBuild: Boolean
    }

    val experimentalFeatures: Flow<ExperimentalFeatures>
        get() = source?.experimentalFeatures ?: flowOf(ExperimentalFeatures(emptySet()))

    val allowToManageSimulatorFromUgcs: Boolean
        get() = source?.allowToManageSimulatorFromUgcs ?: false

    val isExperimentalBuild: Boolean
        get() = source?.isExperimentalBuild ?: false

    fun getNtripSettings(): NtripSettings = source?.ntripSettings ?: NtripSettings()
}

/**
 * The switchable experimental features the operator has set.
 */
@Serializable
data class ExperimentalFeatures(val set: Set<ExperimentalFeature>)

@Serializable
sealed class ExperimentalFeature {
    abstract val enabled: Boolean

    @Serializable
    @SerialName("is_m300_supported")
    data class IsM300Supported(override val enabled: Boolean) : ExperimentalFeature()

    @Serializable
    @SerialName("use_new_icons")
    data class UseNewIcons(override val enabled: Boolean) : ExperimentalFeature()

    @Serializable
    @SerialName("show_active_executor_indicator")
    data class ShowActiveExecutorIndicator(override val enabled: Boolean) : ExperimentalFeature()

    @Serializable
    @SerialName("allow_to_move_route_control_buttons")
    data class AllowToMoveRouteControlButtons(override val enabled: Boolean) : ExperimentalFeature()

    @Serializable
    @SerialName("allow_low_freq_obstacle_telemetry")
    data class AllowLowFreqObstacleTelemetry(override val enabled: Boolean) : ExperimentalFeature()

    @Serializable
    @SerialName("use_light_theme")
    data class UseLightTheme(override val enabled: Boolean) : ExperimentalFeature()
}

/**
 * Directories of the running application.
 */
class Environment(val tempDirectory: File, val routeStorageDir: File)
