/*
 * Plugs the modern DJI vehicle support into the facade's integration framework. The serializers
 * module is built at construction, registering DjiMission.Deserializer under
 * AircraftMission.Deserializer for polymorphic decoding, so it works before initialize runs. The
 * Koin module is built only inside initialize, after Helper.install(app), so koinModule must not
 * be read before initialize. createRcLink passes the context, settings and commands straight to
 * DjiRcLink.initialize, and start does nothing.
 */
package com.dalrevo.companion.facade.dji.modern

import android.app.Application
import android.content.Context
import com.cySdkyc.clx.Helper
import com.dalrevo.companion.facade.dji.modern.vehicle.DjiMission
import com.dalrevo.companion.facade.dji.modern.vehicle.DjiRcLink
import com.dalrevo.facade.IntegrationService
import com.dalrevo.facade.settings.AppSettings
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.route.AircraftMission
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import org.koin.core.module.Module
import ucs.vsm.sdk.commands.ExecutableCommand

/**
 * DJI integration service.
 * This facade extension provides
 * - SDK helper installation
 * - vehicle facade Koin module
 * - serialization module for missions
 */
class ModernAircraftIntegrationService : IntegrationService {

    /**
     * lateinit, so reading koinModule before initialize throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var modernVehicleFacadeModule: Module
    override val serializersModule: SerializersModule
    override val koinModule: Module
        get() = modernVehicleFacadeModule

    init {
        serializersModule = SerializersModule {
            polymorphic(AircraftMission.Deserializer::class) {
                subclass(DjiMission.Deserializer::class, DjiMission.Deserializer.serializer())
            }
        }
    }

    override fun initialize(app: Application) {
        Helper.install(app)
        modernVehicleFacadeModule = vehicleFacadeIntegrationModule()
    }

    override suspend fun createRcLink(
        context: Context,
        properties: AppSettings,
        commands: List<ExecutableCommand>
    ): RcLink {
        return DjiRcLink.initialize(context, properties, commands)
    }

    override fun start() {
        // nothing
    }
}
