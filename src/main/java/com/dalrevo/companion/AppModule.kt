/*
 * Builds the Koin module that wires the app's services and view models. Singletons are created on
 * first lookup, except the metrics registry, which is built when the container starts; view models
 * are made per owner. Most constructors take their dependencies through get(), so Koin resolves
 * each by type from the other definitions here or from routeLibraryModule, and a type with no
 * definition fails when it is resolved. The discovery chain runs from NetworkService through
 * AdvertisementService and UcsDiscoveringService to ConnectionManager, which also takes the
 * vehicle facade and the operator-session facade.
 */
package com.dalrevo.companion

import com.dalrevo.companion.discovery.AdvertisementService
import com.dalrevo.companion.discovery.ConnectionManager
import com.dalrevo.companion.discovery.UcsDiscoveringService
import com.dalrevo.companion.metrics.MeterRegistryManager
import com.dalrevo.companion.notifications.NotificationManager
import com.dalrevo.companion.offline.route.RouteLibrary
import com.dalrevo.companion.offline.route.TrackingServiceImpl
import com.dalrevo.companion.settings.AppSettings
import com.dalrevo.companion.settings.CryptographyService
import com.dalrevo.companion.settings.DataStoreHciCredentialsManager
import com.dalrevo.companion.settings.PreferencesSettingsSource
import com.dalrevo.companion.simulator.SimulatorManager
import com.dalrevo.companion.sound.SoundService
import com.dalrevo.companion.ui.components.Vibrator
import com.dalrevo.companion.ui.components.dialog.DialogController
import com.dalrevo.companion.ui.screen.SkyhubLostControlDialogViewModel
import com.dalrevo.companion.ui.screen.main.AircraftControlButtonsViewModel
import com.dalrevo.companion.ui.viewmodels.AircraftSettingsViewModel
import com.dalrevo.companion.ui.viewmodels.AircraftViewModel
import com.dalrevo.companion.ui.viewmodels.AudioSettingsViewModel
import com.dalrevo.companion.ui.viewmodels.LiveStreamSettingsViewModel
import com.dalrevo.companion.ui.viewmodels.ConnectionViewModel
import com.dalrevo.companion.ui.viewmodels.MissionViewModel
import com.dalrevo.companion.ui.viewmodels.RtkViewModel
import com.dalrevo.companion.offline.route.routeLibraryModule
import com.dalrevo.companion.widgets.WidgetFocusRequester
import com.dalrevo.companion.widgets.map.MapViewModel
import com.dalrevo.companion.widgets.map.TrackingService
import com.dalrevo.companion.widgets.obstacle.ObstacleHorizontalSensorWidgetViewModel
import com.dalrevo.companion.widgets.stream.LiveStreamWidgetViewModel
import com.dalrevo.facade.SkyhubLogsService
import com.dalrevo.facade.settings.Environment
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.route.MissionIdentifier
import com.dalrevo.facade.vehicle.route.RouteMappingService
import com.dalrevo.ucs.hci.facade.IUcsHciFacade
import com.dalrevo.ucs.hci.facade.UcsHciFacade
import java.io.File
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.androidx.viewmodel.dsl.viewModelOf
import org.koin.core.module.Module
import org.koin.dsl.module
import ucs.vsm.sdk.UcsFacade

/**
 * The application's services and view models; [settings] are the ones fixed at start. The RC
 * link is the one the launcher created (Application.rcLink).
 */
fun appModule(settings: AppSettings): Module = module {
    // Reads Application.rcLink when RcLink is first resolved, not when the module is built, and
    // hands out that object rather than constructing one.
    single<RcLink> { Application.rcLink }
    single {
        com.dalrevo.facade.settings.AppSettings(BuildConfig.VERSION_NAME, PreferencesSettingsSource(androidContext()))
    }
    single {
        Environment(
            tempDirectory = androidContext().cacheDir,
            routeStorageDir = File(androidContext().filesDir, Application.LOCAL_ROUTE_STORAGE_DIR)
        )
    }
    single { DialogController() }
    single { Vibrator(androidContext()) }
    // createdAtStart makes Koin build this as soon as the container starts, so metrics begin
    // without any consumer asking for them; the log directory is the one given to appModule.
    single(createdAtStart = true) { MeterRegistryManager(androidContext().dataStore, settings.logDirectory) }
    single { RouteMappingService() }
    single { MissionIdentifier() }
    // Skyhub logs go into a "skyhub" subfolder of the log directory given at startup.
    single { SkyhubLogsService(File(settings.logDirectory, SKYHUB_LOG_DIR_NAME)) }
    single { NotificationManager(get()) }
    single { SoundService(androidContext(), androidContext().dataStore, get()) }
    single { SimulatorManager(androidContext().dataStore, get()) }
    single { WidgetFocusRequester() }
    // Adds routeLibraryModule's definitions to this module, so get() calls here can resolve them.
    includes(routeLibraryModule)
    // Bound to the TrackingService interface, so consumers must ask for TrackingService, not
    // TrackingServiceImpl.
    single<TrackingService> { TrackingServiceImpl(get()) }

    // The ground-station link.
    single { UcsFacade() }
    // AdvertisementService and UcsDiscoveringService both resolve this same singleton, so answers
    // to the advertisements arrive on the socket that sent them.
    single { NetworkService(androidContext().dataStore) }
    single { AdvertisementService(get()) }
    single { UcsDiscoveringService(get()) }
    single<IUcsHciFacade.CredentialsManager> {
        DataStoreHciCredentialsManager(androidContext().dataStore, CryptographyService(androidContext()))
    }
    // get() supplies the credentials manager defined just above.
    single<IUcsHciFacade> { UcsHciFacade(get()) }
    // Koin fills the vehicle facade, the operator facade and the discovering service by type, in
    // that constructor order.
    single { ConnectionManager(get(), get(), get()) }

    viewModelOf(::AircraftViewModel)
    viewModelOf(::MissionViewModel)
    viewModelOf(::AircraftControlButtonsViewModel)
    viewModelOf(::AircraftSettingsViewModel)
    viewModelOf(::SkyhubLostControlDialogViewModel)
    viewModel { RtkViewModel() }
    viewModel { LiveStreamSettingsViewModel(get(), androidContext()) }
    viewModel { AudioSettingsViewModel(androidContext()) }
    // get<RcLink>() names its type explicitly; Koin infers the other three from
    // ConnectionViewModel's parameter types.
    viewModel { ConnectionViewModel(get(), get(), get(), get<RcLink>()) }
    // Passes only the route of the RouteLibrary, not the library itself.
    viewModel { MapViewModel(androidContext().dataStore, get(), get(), get(), get<RouteLibrary>().route) }
    viewModelOf(::ObstacleHorizontalSensorWidgetViewModel)
    viewModel { LiveStreamWidgetViewModel(androidContext().dataStore, get()) }
}

/**
 * Folder name under the log directory from AppSettings.
 */
private const val SKYHUB_LOG_DIR_NAME = "skyhub"
