/*
 * Binds each MSDK v5 manager interface to its SDK-provided getInstance() object, so consumers
 * resolve the interfaces rather than the concrete classes. Koin builds each single lazily on first
 * request and caches it, so the telemetry logger and the virtual stick manager only come into
 * being when something asks for them.
 */
package com.dalrevo.companion.facade.dji.modern

import com.dalrevo.companion.facade.dji.modern.vehicle.DjiPayloadResolver
import com.dalrevo.facade.TelemetryLogger
import dji.v5.manager.KeyManager
import dji.v5.manager.aircraft.payload.PayloadCenter
import dji.v5.manager.aircraft.perception.PerceptionManager
import dji.v5.manager.aircraft.rtk.RTKCenter
import dji.v5.manager.aircraft.simulator.SimulatorManager
import dji.v5.manager.aircraft.virtualstick.VirtualStickManager
import dji.v5.manager.aircraft.waypoint3.WaypointMissionManager
import dji.v5.manager.datacenter.MediaDataCenter
import dji.v5.manager.diagnostic.DeviceHealthManager
import dji.v5.manager.diagnostic.DeviceStatusManager
import dji.v5.manager.interfaces.IDeviceHealthManager
import dji.v5.manager.interfaces.IDeviceStatusManager
import dji.v5.manager.interfaces.IKeyManager
import dji.v5.manager.interfaces.IMediaDataCenter
import dji.v5.manager.interfaces.IPayloadCenter
import dji.v5.manager.interfaces.IPerceptionManager
import dji.v5.manager.interfaces.IRTKCenter
import dji.v5.manager.interfaces.ISimulatorManager
import dji.v5.manager.interfaces.IVirtualStickManager
import dji.v5.manager.interfaces.IWaypointMissionManager
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Koin module that registers the MSDK v5 manager singletons, the telemetry logger
 * and the payload resolver.
 */
fun vehicleFacadeIntegrationModule(): Module =
    module {
        // Each binding is registered under the interface type given in angle brackets, so it must
        // be requested by that interface, not by the concrete manager class.
        single<IPayloadCenter> { PayloadCenter.getInstance() }
        single<IKeyManager> { KeyManager.getInstance() }
        single<IRTKCenter> { RTKCenter.getInstance() }
        single<ISimulatorManager> { SimulatorManager.getInstance() }
        single<IWaypointMissionManager> { WaypointMissionManager.getInstance() }
        single<IDeviceStatusManager> { DeviceStatusManager.getInstance() }
        single<IPerceptionManager> { PerceptionManager.getInstance() }
        single<IMediaDataCenter> { MediaDataCenter.getInstance() }
        single<IDeviceHealthManager> { DeviceHealthManager.getInstance() }
        // The virtual stick manager is initialized once when the singleton is created
        single<IVirtualStickManager> {
            // Because also returns its receiver, the registered value is the manager itself rather
            // than the result of init.
            VirtualStickManager.getInstance().also { it.init() }
        }
        single<TelemetryLogger> {
            // Resolving the logger first resolves both managers, which runs the virtual stick init
            // above; declaration order within the module does not matter.
            Msdk5TelemetryLogger(
                get<IKeyManager>(),
                get<IVirtualStickManager>(),
            )
        }
        // This is registered under its concrete type with no injected dependencies.
        single { DjiPayloadResolver() }
    }
