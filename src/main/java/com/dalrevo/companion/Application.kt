/*
 * Sets up process-wide state for the app: attachBaseContext loads exactly one
 * IntegrationServiceProvider through ServiceLoader, then creates and initializes the integration
 * service before onCreate runs. onCreate then registers Tink AEAD, builds the Room database, picks
 * a log directory, plants the file logging tree, installs a crash handler, and fills the
 * companion's settings and modules from what came before. The companion fields are static,
 * write-once state set in this order, so readers must wait until onCreate has finished. onDestroy
 * is a plain public method, not a framework callback: it releases logging, the RC link and Koin
 * singletons, then ends the process.
 */
package com.dalrevo.companion

import android.content.Context
import android.util.Log
import androidx.room.Room
import com.google.crypto.tink.aead.AeadConfig
import com.dalrevo.companion.discovery.AdvertisementService
import com.dalrevo.companion.discovery.ConnectionManager
import com.dalrevo.companion.discovery.UcsDiscoveringService
import com.dalrevo.companion.metrics.MeterRegistryManager
import com.dalrevo.companion.offline.route.ActiveRouteProgressResolver
import com.dalrevo.companion.settings.AppSettings
import com.dalrevo.companion.simulator.SimulatorManager
import com.dalrevo.companion.utils.ExceptionWriter
import com.dalrevo.companion.utils.generateDeviceInfo
import com.dalrevo.companion.utils.log.TimberTreeToFile
import com.dalrevo.companion.utils.log.logErrors
import com.dalrevo.companion.widgets.map.TrackingService
import com.dalrevo.facade.CameraPhrase
import com.dalrevo.facade.DjiPhrase
import com.dalrevo.facade.IntegrationService
import com.dalrevo.facade.IntegrationServiceProvider
import com.dalrevo.facade.LensPhrase
import com.dalrevo.facade.MapPhrase
import com.dalrevo.facade.Phrase
import com.dalrevo.facade.SkyhubLogsService
import com.dalrevo.facade.diagnostics.MissionLogger
import com.dalrevo.facade.serializationModule
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.persist_state.database.AppDatabase
import com.dalrevo.persist_state.persistStateModule
import com.dalrevo.ucs.hci.facade.IUcsHciFacade
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.ServiceLoader
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.koin.android.ext.android.getKoin
import org.koin.core.module.Module
import timber.log.Timber
import ucs.vsm.sdk.PeerVersion
import ucs.vsm.sdk.UcsFacade

class Application : android.app.Application() {

    /**
     * Holds the runtime class's simple name, used as the android.util.Log tag in
     * attachBaseContext, which runs before Timber is planted.
     */
    private val TAG = this.javaClass.simpleName

    companion object {

        /**
         * Lowest peer version accepted, 6.0.0.
         */
        val UcsMinVersion = PeerVersion(6, 0, 0, "")

        /**
         * LOG_DIR_NAME names the log folder; in onCreate, NATIVE_ROUTE_DIR and CRASH_LOG_DIR_NAME
         * are resolved as subfolders of that log directory.
         */
        const val LOG_DIR_NAME = "logs"
        const val NATIVE_ROUTE_DIR = "native_routes"
        const val LOCAL_ROUTE_STORAGE_DIR = "routes_storage"
        const val CRASH_LOG_DIR_NAME = "crash_logs"

        /**
         * Assigned in onCreate after Timber is set up; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var settings: AppSettings
            private set

        /**
         * Assigned in attachBaseContext, which the framework calls before onCreate, so onCreate
         * can read its koinModule and serializersModule.
         */
        lateinit var integrationService: IntegrationService
            private set

        /**
         * Nothing in this class assigns this, and its setter is public; onDestroy calls
         * rcLink.onDestroy(), so it must be set before then or the lateinit access throws.
         */
        lateinit var rcLink: RcLink

        /**
         * Built in onCreate in a fixed order: integration module, serialization, persisted state,
         * then the app module built from settings.
         */
        lateinit var modules: List<Module>
            private set
    }

    /**
     * SupervisorJob keeps one failing child from cancelling its siblings or the scope; work runs
     * on Dispatchers.Default, and the element from logErrors() is added to every coroutine's
     * context.
     */
    val coroutineScope = CoroutineScope(
        SupervisorJob() +
        Dispatchers.Default +
        logErrors()
    )

    /**
     * Handler that was installed before this class replaced it; the crash handler forwards to it,
     * and skips forwarding when it is null.
     */
    private var defaultExceptionHandler: Thread.UncaughtExceptionHandler? = null

    /**
     * Assigned by initializeTimber; onCreate reads its logFileName for settings, so
     * initializeTimber must run first.
     */
    private lateinit var timberTreeToFile: TimberTreeToFile

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)

        val integrationServices = ServiceLoader.load(IntegrationServiceProvider::class.java)
        // Iterating the loader instantiates the registered providers. single() throws when there
        // are zero or more than one, which fails startup instead of picking one arbitrarily.
        val integrationServiceProvider = integrationServices
            .apply {
                Log.d(TAG, "Loader size: ${this.count()}")
                Log.d(TAG, "Current flavor: modern.")
            }
            .onEach {
                val message = "Found integration service provider: %s)"
                Log.d(TAG, String.format(message, it.javaClass))
            }
            .single()

        // initialize gets this Application as its context, right after the base context is
        // attached.
        integrationService = integrationServiceProvider.create()
        Application.integrationService.initialize(this)
    }

    override fun onCreate() {
        super.onCreate()
        // Registers Tink's AEAD key types so AEAD primitives can be obtained later; this must
        // happen before any such use.
        AeadConfig.register()
        // Room only opens the database file on first access, so build() here is cheap; the
        // instance is handed to persistStateModule.
        val db = Room.databaseBuilder(applicationContext, AppDatabase::class.java, "ugcs-companion.modern")
            .build()
        // getExternalFilesDir returns null when shared storage is unavailable; the fallback getDir
        // creates a private internal folder, which Android prefixes with "app_".
        val baseLogDir = getExternalFilesDir(null)
        val logDirectory = when {
            baseLogDir != null -> File(baseLogDir, LOG_DIR_NAME)
            else -> getDir(LOG_DIR_NAME, MODE_PRIVATE)
        }

        // Planting happens here, so the Timber calls below are recorded; Timber calls made before
        // a tree is planted go nowhere.
        initializeTimber(logDirectory)
        Timber.i(generateDeviceInfo(this@Application))

        Timber.i("Starting application 'com.dalrevo.companion' v.1.14.3+2671.")

        // With Locale.US, "X (z)" prints the ISO offset and the short zone name. In UTC, X gives
        // "Z", while at two hours ahead it gives "+02".
        val sdf = SimpleDateFormat("X (z)", Locale.US)
        Timber.i("Time zone is GMT %s.", sdf.format(System.currentTimeMillis()))

        // Saves the crash stack trace, then passes the exception on to the previous handler.
        val handler = Thread.UncaughtExceptionHandler { thread, ex ->
            ExceptionWriter().saveStackTraceToSd(
                File(logDirectory, CRASH_LOG_DIR_NAME),
                ex
            )
            // The stack trace is written to crash_logs before logging through Timber, so a file
            // exists even if the logging tree cannot flush. Forwarding afterwards keeps the
            // previous handler's behaviour, such as ending the process.
            Timber.e(ex, "Unhandled exception.")
            defaultExceptionHandler?.uncaughtException(
                thread,
                ex
            )
        }
        // The previous handler must be read before setting the new one; in the other order it
        // would return this handler, and the handler would call itself forever.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(handler)

        // logFileName comes from the tree created in initializeTimber, tying settings to the file
        // actually being written.
        settings = AppSettings(logDirectory = logDirectory, logFileName = timberTreeToFile.logFileName)

        modules = listOf(
            integrationService.koinModule,
            serializationModule(integrationService.serializersModule),
            persistStateModule(db),
            appModule(settings),
        )

        // Mission logs go to native_routes inside the same directory chosen above, whether that is
        // external or the internal fallback.
        MissionLogger.initialize(File(logDirectory, NATIVE_ROUTE_DIR))
        // Runs last, so every Phrase has its text source before startup returns.
        initLocalization()
    }

    private fun initializeTimber(logDirectory: File) {
        // runBlocking blocks the calling thread, here the main thread during onCreate, until the
        // stored log level is read from dataStore.
        val logLevelId = runBlocking { loadLogLevelId(dataStore) }

        // The tree writes under the given log directory at the loaded level; on successful
        // initialization, its callback passes its argument to initializeTimberFunction.
        timberTreeToFile = TimberTreeToFile.create(
            context = this,
            baseLogDirectory = logDirectory,
            logLevel = logLevelId,
            onInitializationSuccess = {
                initializeTimberFunction(it)
            }
        )

        Timber.plant(timberTreeToFile)
        Timber.d("Timber initialized and ready for logging.")
    }

    /**
     * Order matters: the logging thread is stopped first, then the RC link, then Koin root-scope
     * singletons, then the integration service, and finally the process exits.
     */
    fun onDestroy() {
        timberTreeToFile.stopLoggingThread()

        rcLink.onDestroy()

        // Each get resolves from Koin's root scope. Types with no close() of their own are closed
        // only if the instance implements AutoCloseable.
        with(getKoin()) {
            scopeRegistry.rootScope.get<MeterRegistryManager>().close()
            scopeRegistry.rootScope.get<NetworkService>().close()
            scopeRegistry.rootScope.get<ConnectionManager>().close()
            scopeRegistry.rootScope.get<AdvertisementService>().close()
            scopeRegistry.rootScope.get<UcsDiscoveringService>().close()
            scopeRegistry.rootScope.get<SimulatorManager>().close()
            scopeRegistry.rootScope.get<IUcsHciFacade>().let { if (it is AutoCloseable) it.close() }
            scopeRegistry.rootScope.get<IUcsHciFacade.CredentialsManager>().let { if (it is AutoCloseable) it.close() }
            scopeRegistry.rootScope.get<TrackingService>().let { if (it is AutoCloseable) it.close() }
            scopeRegistry.rootScope.get<ActiveRouteProgressResolver>().close()
            scopeRegistry.rootScope.get<UcsFacade>().close()
            scopeRegistry.rootScope.get<SkyhubLogsService>().close()
        }

        // The integration service is closed only when it implements AutoCloseable, matching the
        // checks above.
        integrationService.let { if (it is AutoCloseable) it.close() }

        // exitProcess ends the JVM with status 0, so nothing after this line runs and the method
        // never returns normally.
        exitProcess(0)
    }

    /**
     * Each init gets a lambda that looks up a string resource when invoked, using the resources'
     * configuration at that time.
     */
    private fun initLocalization() {
        Phrase.RouteUploaded.init { resources.getString(R.string.route_upload) }
        Phrase.RouteUploadFailed.init { resources.getString(R.string.failed_to_upload_route) }
        Phrase.RouteUploadFailedWithoutReason.init {
            resources.getString(
                R.string.failed_to_upload_route_without_reason
            )
        }
        Phrase.RouteUploadedToSkyhub.init { resources.getString(R.string.route_upload_success_skyhub) }
        Phrase.RouteUploadedToFlightController.init {
            resources.getString(
                R.string.route_upload_success_flight_controller
            )
        }
        Phrase.UseCustomPayloadMonitorToConfigureAndActivateTtfMission.init {
            resources.getString(
                R.string.use_custom_payload_monitor_to_configure_and_activate_ttf_route
            )
        }
        Phrase.CriticallyLowBatteryWarning.init { resources.getString(R.string.critical_battery_level_warn_msg) }
        Phrase.LowBatteryWarning.init { resources.getString(R.string.low_battery_level_warn_msg) }
        Phrase.SmartRthDisabled.init { resources.getString(R.string.smart_rth_disabled_warn_msg) }
        Phrase.UnknownError.init { resources.getString(R.string.fail_activity_unknown_error_text) }
        Phrase.NotificationManagerStarted.init {
            resources.getString(R.string.notification_manager_already_started)
        }
        Phrase.NotificationManagerStopped.init {
            resources.getString(R.string.notification_manager_already_stopped)
        }
        Phrase.M300IsNotSupported.init {
            resources.getString(R.string.unsupported_platforms_m300_description)
        }
        Phrase.AircraftIsUnsupported.init {
            resources.getString(R.string.unsupported_platforms_default_description)
        }
        Phrase.RouteCompleted.init { resources.getString(R.string.route_completed) }
        // Context.getString delegates to resources.getString, so both forms used in this method
        // give the same text.
        Phrase.RouteNotUploaded.init { getString(R.string.route_is_not_uploaded) }
        Phrase.RouteStarted.init { getString(R.string.route_started) }
        Phrase.RouteStartFailed.init { getString(R.string.failed_to_start_route) }
        Phrase.RouteCanceled.init { getString(R.string.route_canceled) }
        Phrase.RouteCancelFailed.init { getString(R.string.failed_to_cancel_uploading_route) }
        Phrase.RoutePaused.init { getString(R.string.route_paused) }
        Phrase.RoutePauseFailed.init { getString(R.string.failed_to_pause_route) }
        Phrase.RouteResumed.init { getString(R.string.route_resumed) }
        Phrase.RouteResumeFailed.init { getString(R.string.failed_to_resume_route) }
        Phrase.SwitchedToManual.init { getString(R.string.control_mode_changed_to_manual) }
        Phrase.SwitchToManualFailed.init {
            getString(R.string.failed_to_change_control_mode_to_manual)
        }
        Phrase.TakeoffFailed.init { getString(R.string.takeoff_failed) }
        Phrase.TakeoffInProgress.init { getString(R.string.takeoff_in_progress) }
        Phrase.LandFailed.init { getString(R.string.land_failed) }
        Phrase.LandInProgress.init { getString(R.string.land_in_progress) }
        Phrase.RthFailed.init { getString(R.string.rth_failed) }
        Phrase.RthInProgress.init { getString(R.string.rth_in_progress) }
        // The two simulator phrases are fixed English literals, not resource lookups, so they are
        // never translated.
        Phrase.SimulatorEnabled.init { "Simulator enabled." }
        Phrase.SimulatorEnablingFailed.init { "Simulator enabling failed." }
        Phrase.HoldingIllegalState.init { getString(R.string.illegal_autopilot_state) }
        Phrase.LogsCleared.init { getString(R.string.logs_cleared) }
        Phrase.LogsClearingFailed.init { getString(R.string.logs_clearing_failed) }
        Phrase.ArchiveSizeExceeded.init { getString(R.string.too_much_data_mb_to_send) }
        Phrase.VehicleHasActiveRoute.init { getString(R.string.vehicle_has_an_active_route) }
        Phrase.Close.init { getString(R.string.close) }
        Phrase.UnknownGpsLevel.init { getString(R.string.unknown_gps_level) }
        Phrase.AircraftIsNotConnected.init { getString(R.string.aircraft_is_not_connected) }
        Phrase.WeakGpsSignal.init { getString(R.string.weak_gps_signal) }
        Phrase.RouteDistanceLimitExceeded.init { getString(R.string.route_distance_limit_exceeded) }
        Phrase.RouteDistanceLimitWithBufferExceeded.init {
            getString(
                R.string.route_distance_limit_with_buffer_exceeded
            )
        }
        Phrase.RouteHeightLimitExceeded.init { getString(R.string.route_height_limit_exceeded) }
        Phrase.RouteInterrupted.init { getString(R.string.route_interupted) }
        // Interruption reasons are nested under RouteInterrupted and each gets its own text
        // separately from the parent phrase.
        Phrase.RouteInterrupted.Reason.MaxDistanceReached.init {
            getString(R.string.interuption_reason_max_distance_reached)
        }
        Phrase.RouteInterrupted.Reason.ObstacleAvoidance.init { getString(R.string.obstacles_avoidance_error) }
        Phrase.RouteInterrupted.Reason.Unknown.init { getString(R.string.reason_unknown) }
        Phrase.RouteMaxAltitudeExceedsPlatformMaxAltitude.init {
            getString(
                R.string.route_max_altitude_exceeds_platform_allowed_altitude
            )
        }
        Phrase.ChangeRcFlightModeToNP.init { getString(R.string.change_the_flight_mode_to_np_mode) }
        Phrase.TakeoffPointAltitudeLowerWarning.init { getString(R.string.takeoff_point_altitude_lower_warning) }

        Phrase.TakeoffPointAltitudeHigherWarning.init { getString(R.string.takeoff_point_altitude_higher_warning) }
        Phrase.ObstacleAvoidanceTurnedOffWarning.init { getString(R.string.obstacle_avoidance_turned_off_warning) }
        Phrase.AircraftOverheated.init { getString(R.string.aircraft_overheated) }
        Phrase.RtkConnectionLost.init { getString(R.string.rtk_connection_lost) }

        // Lens names follow, and each multispectral band has its own string.
        LensPhrase.Wide.init { getString(R.string.wide) }
        LensPhrase.Infrared.init { getString(R.string.infrared) }
        LensPhrase.Zoom.init { getString(R.string.zoom) }
        LensPhrase.MultispectralNDVI.init { getString(R.string.multispectral_ndvi) }
        LensPhrase.VisibleLight.init { getString(R.string.visible_light) }
        LensPhrase.MultispectralG.init { getString(R.string.multispectral_g) }
        LensPhrase.MultispectralR.init { getString(R.string.multispectral_r) }
        LensPhrase.MultispectralRE.init { getString(R.string.multispectral_re) }
        LensPhrase.MultispectralNIR.init { getString(R.string.multispectral_nir) }
        LensPhrase.PointCloud.init { getString(R.string.point_cloud) }
        LensPhrase.MultispectralRGB.init { getString(R.string.multispectral_rgb) }

        // These DjiPhrase entries cover route limits, status, arming and live-stream errors.
        DjiPhrase.RadiusLimitExceeded.init { getString(R.string.route_radius_limit_exceeded_msg) }
        DjiPhrase.HeightLimitExceeded.init { getString(R.string.route_height_limit_exceeded_msg) }
        DjiPhrase.IncorrectStatus.init { getString(R.string.incorrect_status_msg) }
        DjiPhrase.DroneArmedOnGroundError.init { getString(R.string.drone_armed_on_ground_error) }
        DjiPhrase.LiveStreamNetworkError.init { getString(R.string.livestream_network_error) }
        DjiPhrase.LiveStreamUnknownError.init { getString(R.string.livestream_unknown_error) }

        // Camera position names and camera stream states; Port1 gets its own label.
        CameraPhrase.FPV.init { getString(R.string.fpv) }
        CameraPhrase.LeftOrMain.init { getString(R.string.main_camera) }
        CameraPhrase.Right.init { getString(R.string.right_camera) }
        CameraPhrase.Up.init { getString(R.string.up_camera) }
        CameraPhrase.ConnectionLost.init { getString(R.string.camera_connection_lost) }
        CameraPhrase.Initializing.init { getString(R.string.camera_initializing) }
        CameraPhrase.NoStream.init { getString(R.string.camera_no_stream) }
        CameraPhrase.Port1.init { getString(R.string.port_1) }

        MapPhrase.LockMapRotation.init { getString(R.string.lock_release_map_rotation) }
        MapPhrase.FocusOnDrone.init { getString(R.string.focus_on_drone) }
        MapPhrase.MapLayers.init { getString(R.string.map_layers) }

        // Map layer phrases do not share the resource's name. For example, MapboxStreets reads
        // map_layer_normal, SatelliteStreets reads map_layer_hybrid, and Outdoors reads
        // map_layer_terrain.
        MapPhrase.Satellite.init { getString(R.string.map_layer_satellite) }
        MapPhrase.MapboxStreets.init { getString(R.string.map_layer_normal) }
        MapPhrase.SatelliteStreets.init { getString(R.string.map_layer_hybrid) }
        MapPhrase.Outdoors.init { getString(R.string.map_layer_terrain) }

        MapPhrase.MapLayersDialogTitle.init { getString(R.string.map_layers_dialog_title) }
    }
}
