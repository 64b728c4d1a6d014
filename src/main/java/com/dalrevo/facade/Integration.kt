package com.dalrevo.facade

import android.app.Application
import android.content.Context
import com.dalrevo.facade.settings.AppSettings
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.route.Path
import com.dalrevo.companion.route.Route
import com.dalrevo.facade.route.MissionAction
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import org.koin.core.module.Module
import org.koin.dsl.module
import ucs.vsm.sdk.commands.ExecutableCommand

/**
 * A vehicle integration (e.g. one drone SDK), found through ServiceLoader.
 */
interface IntegrationServiceProvider {
    fun create(): IntegrationService
}

interface IntegrationService {
    /**
     * Serializers of the integration's own types (e.g. its mission deserializers).
     */
    val serializersModule: SerializersModule

    val koinModule: Module

    fun initialize(app: Application)

    suspend fun createRcLink(context: Context, properties: AppSettings, commands: List<ExecutableCommand>): RcLink

    fun start()
}

/**
 * Logs the vehicle's raw telemetry for diagnostics.
 */
interface TelemetryLogger {
    fun start()

    fun stop()
}

/**
 * The Koin module with the application's Json, which knows the integration's serializers.
 */
fun serializationModule(serializersModule: SerializersModule): Module = module {
    single {
        Json {
            this.serializersModule = serializersModule
            ignoreUnknownKeys = true
        }
    }
}

/**
 * The flight path of a route: the locations of its moves in order; null when it has none.
 */
fun Route.buildPath(): Path? =
    missionActions.filterIsInstance<MissionAction.Move>()
        .map { it.location }
        .takeIf { it.isNotEmpty() }
        ?.let { locations -> object : Path { override val locations = locations } }
