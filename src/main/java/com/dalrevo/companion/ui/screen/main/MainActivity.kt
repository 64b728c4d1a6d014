/*
 * Hosts the app's main Compose screen and ties the activity lifecycle to the app's services.
 * onCreate first checks that Koin is running and otherwise hands off to SplashActivity. It then
 * starts the location provider, notification, sound, simulator and logging services, builds the
 * themed UI, installs a double-press back handler, and starts the TelemetryTransmitter service;
 * onDestroy undoes most of this. The composable members read flows from view models and from the
 * RcLink remote-controller stream, and show status bars, widgets and dialogs only while the
 * matching state holds.
 */
package com.dalrevo.companion.ui.screen.main

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.dalrevo.companion.Application
import com.dalrevo.companion.BuildType
import com.dalrevo.companion.R
import com.dalrevo.companion.datastore.Settings
import com.dalrevo.companion.notifications.NotificationManager
import com.dalrevo.companion.providers.RcLocationProvider
import com.dalrevo.companion.service.TelemetryTransmitter
import com.dalrevo.companion.simulator.SimulatorManager
import com.dalrevo.companion.sound.SoundService
import com.dalrevo.companion.ui.components.dialog.DialogController
import com.dalrevo.companion.ui.components.theme.UgcsCompanionTheme
import com.dalrevo.companion.ui.components.theme.alertCritical
import com.dalrevo.companion.ui.components.theme.alertOk
import com.dalrevo.companion.ui.components.theme.alertWarning
import com.dalrevo.companion.ui.screen.SkyhubLostControlDialogViewModel
import com.dalrevo.companion.ui.screen.UserLoginDialogViewModel
import com.dalrevo.companion.ui.screen.splash.SplashActivity
import com.dalrevo.companion.ui.state.AircraftData
import com.dalrevo.companion.ui.viewmodels.AircraftViewModel
import com.dalrevo.companion.ui.viewmodels.ConnectionViewModel
import com.dalrevo.companion.ui.viewmodels.MissionViewModel
import com.dalrevo.companion.widgets.MasterWidget
import com.dalrevo.companion.widgets.PrimaryCompactWidget
import com.dalrevo.companion.widgets.SecondaryCompactWidget
import com.dalrevo.facade.SkyhubLogsService
import com.dalrevo.facade.TelemetryLogger
import com.dalrevo.facade.settings.ExperimentalFeature
import com.dalrevo.facade.vehicle.DeviceState
import com.dalrevo.facade.vehicle.LostControl
import com.dalrevo.facade.vehicle.OsrWarningMessage
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.RemoteController
import com.dalrevo.facade.vehicle.route.MissionUploadingState
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.android.ext.android.get
import org.koin.android.ext.android.getKoin
import org.koin.android.ext.android.inject
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject
import org.koin.core.context.GlobalContext
import org.koin.java.KoinJavaComponent
import timber.log.Timber

class MainActivity : ComponentActivity() {
    /**
     * Time of the last back press, in milliseconds. It starts at 0, so the first press always
     * compares against a huge gap and shows the toast instead of exiting.
     */
    private var backClickedAt = 0L

    private val notificationManager: NotificationManager by inject()
    private val soundService: SoundService by inject()
    private val simulatorManager: SimulatorManager by inject()
    private val telemetryLogger: TelemetryLogger by inject()

    /**
     * Assigned in onCreate only after the Koin check passes. The setter is private, so other code
     * can read the provider but never replace it.
     */
    lateinit var rcLocationProvider: RcLocationProvider
        private set

    /**
     * Values held by panelState in setContent, which starts at Main and is handed to
     * onCreateContent.
     */
    enum class OpenedPanel {
        Main, Menu, Upload, MissionRouteLibrary, SelectStartWaypoint
    }

    /**
     * Collected with collectAsState(null) inside setContent, so the theme sees null until the
     * first emission arrives.
     */
    private val experimentalFeatures = Settings.ExperimentalFeatures.loadPreservedData(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // The inject() delegates resolve lazily from Koin, so returning here before touching any
        // of them avoids a lookup against a container that is not running.
        if (GlobalContext.getOrNull() == null) {
            Timber.w("Koin not initialized, redirecting to SplashActivity")
            val intent = Intent(this, SplashActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
            finish()
            return
        }

        // Keeps the display awake for as long as this activity's window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The second constructor argument is resolved from Koin by type, and the provider is
        // started at once.
        rcLocationProvider = RcLocationProvider(this, get()).also { it.start() }

        // try to instantiate notification manager
        try {
            // Each service gets its own try block, so a failure in one is logged (message only)
            // and the remaining services still start.
            notificationManager.start()
        } catch (e: Throwable) {
            Timber.e(e.localizedMessage)
        }

        // try to instantiate sound service
        try {
            soundService.start()
        } catch (e: Throwable) {
            Timber.e(e.localizedMessage)
        }

        // try to instantiate simulator manager
        try {
            simulatorManager.start()
        } catch (e: Throwable) {
            Timber.e(e.localizedMessage)
        }

        // try to instantiate the SkyHub logging service
        try {
            // The resolved instance is discarded; the lookup is there only to make Koin create it.
            getKoin().scopeRegistry.rootScope.get<SkyhubLogsService>()
        } catch (e: Throwable) {
            Timber.e(e.localizedMessage)
        }

        // start telemetry logging
        try {
            // The logger starts only in the Experimental build type, while onDestroy calls stop()
            // in every build.
            if (BuildType.current == BuildType.Experimental) {
                telemetryLogger.start()
            }
        } catch (e: Throwable) {
            Timber.e(e.localizedMessage)
        }

        setContent {
            // Remember a SystemUiController
            val systemUiController = rememberSystemUiController()

            // Hides the status bar; with this behaviour a swipe shows the bars briefly and they
            // hide again.
            systemUiController.isStatusBarVisible = false
            systemUiController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

            // values of device orientation
            var tiltAngleY = remember { mutableFloatStateOf(0f) }
            // Both tilt values are remembered across recompositions and passed by state to
            // onCreateContent.
            var tiltAngleX = remember { mutableFloatStateOf(0f) }

            // state provides which panel is opened
            val panelState = remember { mutableStateOf(OpenedPanel.Main) }

            // get experimental features
            val features by experimentalFeatures.collectAsState(null)

            // determines if user has chosen light theme in experimental features
            val useLightTheme = features
                ?.set
                ?.filterIsInstance<ExperimentalFeature.UseLightTheme>()
                ?.firstOrNull()
                ?.enabled == true

            // Runs before the theme is applied, with its own ConnectionViewModel from Koin.
            CheckNoValidServers()

            // useLightTheme is false when features is still null or has no UseLightTheme entry, so
            // the app starts dark and switches only once an enabled entry is emitted.
            UgcsCompanionTheme(
                darkTheme = !useLightTheme,
                dynamicColor = false,
            ) {
                onCreateContent(
                    activity = this@MainActivity,
                    panelState = panelState,
                    experimentalFeatures = experimentalFeatures,
                    tiltAngleY = tiltAngleY,
                    tiltAngleX = tiltAngleX,
                )
            }
        }

        // Two presses within 2000 ms exit. For example, a press at t=10000 stores 10000 and shows
        // the toast; a press at 11500 gives 1500 < 2000, so the activity finishes and the
        // telemetry service stops. A press at 12500 instead gives 2500, which resets the timestamp
        // and shows the toast again.
        onBackPressedDispatcher.addCallback(this) {
            // pressing back button twice exits the app
            val now = System.currentTimeMillis()
            if (now - backClickedAt < 2000) {
                finish()
                stopService(Intent(this@MainActivity, TelemetryTransmitter::class.java))
            } else {
                backClickedAt = now
                Toast.makeText(this@MainActivity, getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT).show()
            }
        }

        // Tied to lifecycleScope, so collection ends when the activity is destroyed. flatMapLatest
        // drops the previous controller's flags whenever rc emits a new controller.
        lifecycleScope.launch {
            KoinJavaComponent.get<RcLink>(RcLink::class.java).rc
                .flatMapLatest { rc ->
                    when (rc) {
                        is RemoteController.Disconnected -> flowOf(Unit)
                        is RemoteController.Connected -> rc.flags.map { }
                        else -> flowOf(Unit)
                    }
                }
                .collect {
                    // Invoked once per emission: once for each Disconnected or other controller,
                    // and once for every flags emission of a Connected one.
                    RcCommands.receiver.invoke()
                }
        }

        // Launch TelemetryTransmitter service
        val intent = Intent(this, TelemetryTransmitter::class.java)
        // On Android 8.0 (API 26) and later a background start must use startForegroundService,
        // and the platform then expects the service to call startForeground shortly afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        
        // The guard covers the splash-redirect path, where onCreate returns before the provider is
        // assigned.
        if (::rcLocationProvider.isInitialized) rcLocationProvider.stop()

        // Stop TelemetryTransmitter
        stopService(Intent(this, TelemetryTransmitter::class.java))
        
        // close the [NotificationManager]
        try {
            // Shutdown failures log the full throwable, whereas the start-up blocks log only its
            // message.
            notificationManager.stop()
        } catch (e: Throwable) {
            Timber.e(e)
        }

        // close the [SoundService]
        try {
            soundService.close()
        } catch (e: Throwable) {
            Timber.e(e)
        }

        // stop telemetry logging
        try {
            telemetryLogger.stop()
        } catch (e: Throwable) {
            Timber.e(e)
        }
    }

    /**
     * Uses the androidx viewModel() factory rather than Koin. The empty onDismissRequest means
     * back presses and outside taps do nothing, so only the model's isVisible flag can remove the
     * dialog.
     */
    @Composable
    internal fun AuthorizationDialog(
        model: UserLoginDialogViewModel = viewModel(),
    ) {
        val state = model.uiState.collectAsState()

        if (!state.value.isVisible) {
            return
        }

        Dialog(onDismissRequest = {}) {
            authorizationDialogContent(model)
        }
    }

    /**
     * The widgets are emitted in this order with the same modifier; how they are laid out relative
     * to each other depends on the caller's layout.
     */
    @Composable
    internal fun Widgets(modifier: Modifier) {

        // display master widget
        MasterWidget(modifier)

        // display primary compact widget
        PrimaryCompactWidget(modifier = modifier)

        // displays obstacle sensor widgets only while an obstacle warning is present
        val hasObstacleWarning = remember {
            // remember builds the flow once per composition. Each message from a connected
            // controller sets the flag, so the latest message decides: an OsrWarningMessage shows
            // the widgets and any other message hides them again. A disconnected controller gives
            // false.
            KoinJavaComponent.get<RcLink>(RcLink::class.java).rc.flatMapLatest { rc ->
                when (rc) {
                    is RemoteController.Connected -> rc.messages.map { it is OsrWarningMessage }
                    is RemoteController.Disconnected -> flowOf(false)
                    else -> flowOf(false)
                }
            }
        }.collectAsState(false)

        if (hasObstacleWarning.value) {
            ObstacleSensorWidgets(modifier)
        }

        // display secondary compact widget
        SecondaryCompactWidget(modifier = modifier)
    }

    /**
     * Server versions are compared with Application.UcsMinVersion, and servers whose version is
     * null count as neither valid nor deprecated. For example, versions [below min, null] give no
     * valid server and a deprecated one, so checking stops. Versions [below min, at or above min]
     * include a valid server, so checking continues.
     */
    @Composable
    private fun CheckNoValidServers(
        model: ConnectionViewModel = koinViewModel(),
    ) {
        val serverList by model.activeServers.collectAsState(initial = emptyList())

        val shouldCheckServers = remember { mutableStateOf(true) }

        // stop checking once only servers below the minimum supported version are known
        if (shouldCheckServers.value) {
            // The initial emptyList means nothing is evaluated until the model emits at least one
            // server.
            if (serverList.isEmpty()) {
                return
            }

            val minVersion = Application.UcsMinVersion
            val hasValidVersion = serverList.any { it.version?.let { version -> version >= minVersion } == true }
            val hasDeprecatedVersion = serverList.firstOrNull { it.version?.let { version -> version < minVersion } == true }

            if (!hasValidVersion && hasDeprecatedVersion?.version != null) {
                shouldCheckServers.value = false
            }
        }
    }

    /**
     * The background gradient runs from a state colour on the left to transparent. A null or empty
     * health list leaves the bar unclickable and hides the arrow.
     */
    @Composable
    fun AircraftStatusBar(
        modifier: Modifier,
        controller: DialogController = koinInject(),
        model: AircraftViewModel = koinViewModel()
    ) {
        val state = model.aircraftData.collectAsState(initial = AircraftData(DeviceState.Unknown))

        val health = model.aircraftHealth.collectAsState(emptyList())

        val showHealthDetailDialog = remember { mutableStateOf(false) }

        val hasDetails = health.value?.isNotEmpty() == true

        // The dialog call receives the flow rather than the current list. The flag is cleared in
        // the same composition, so each tap triggers ShowHealthDetailDialog once.
        if (showHealthDetailDialog.value) {
            ShowHealthDetailDialog(controller, model.aircraftHealth)
            showHealthDetailDialog.value = false
        }

        // Alpha eases from 0.35 to 1.0 over 500 ms and then reverses, giving a 1000 ms pulse that
        // is applied only to the arrow icon.
        val transition = rememberInfiniteTransition(label = "healthIndicatorPulse")
        val alpha = transition.animateFloat(
            initialValue = 0.35f,
            targetValue = 1.0f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 500, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "indicatorAlpha"
        )

        // The four DeviceState branches give the colour: Unknown uses black at 40% opacity, and
        // the other three use the theme's alert colours.
        Row(
            modifier = modifier
                .background(
                    Brush.horizontalGradient(
                        colors = listOf(
                            when (state.value.state) {
                                is DeviceState.Error -> alertCritical
                                is DeviceState.Warning -> alertWarning
                                is DeviceState.Success -> alertOk
                                is DeviceState.Unknown -> Color.Black.copy(alpha = 0.4f)
                            },
                            Color.Transparent
                        )
                    )
                )
                .then(
                    if (hasDetails) Modifier.clickable {
                        showHealthDetailDialog.value = true
                    } else Modifier
                )
                .padding(horizontal = 10.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Long descriptions are capped at 300 dp wide so they do not stretch the bar.
            Text(
                text = state.value.state.description,
                color = Color.White,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.widthIn(max = 300.dp)
            )

            if (hasDetails) {
                Icon(
                    Icons.Default.KeyboardArrowRight,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier
                        .size(20.dp)
                        .alpha(alpha.value)
                )
            }
        }
    }

    /**
     * Two gates must both pass: the link must report LostControl on a Skyhub controller, and the
     * model must have showSkyhubLostControlWarning set.
     */
    @Composable
    fun SkyhubLostControlWarning(
        model: SkyhubLostControlDialogViewModel = koinViewModel()
    ) {
        val isSkyhubLostControl = remember {
            // Mapping each states emission back to the controller itself re-emits Connected on
            // every state change, so the next map reads the current state.state each time.
            KoinJavaComponent.get<RcLink>(RcLink::class.java).rc
                .flatMapLatest { rc -> if (rc is RemoteController.Connected) rc.states.map { rc } else flowOf(rc) }
                .map {
                    when (it) {
                        is RemoteController.Connected -> (it.state.state is LostControl) && it.isSkyhub
                        is RemoteController.Disconnected -> false
                        else -> false
                    }
                }
        }.collectAsState(false)

        if (!isSkyhubLostControl.value) {
            return
        }

        val state = model.uiState.collectAsState()
        if (!state.value.showSkyhubLostControlWarning) {
            return
        }

        // The lifecycle scope of the composition's owner is passed to the content for coroutines
        // it launches.
        val owner = LocalLifecycleOwner.current
        val lifecycleScope = owner.lifecycleScope

        // Back presses and outside taps are disabled, so onDismissRequest and its switchDialog
        // call are not reached through those paths. The dialog uses the full window width rather
        // than the platform default.
        Dialog(
            onDismissRequest = { model.switchDialog() },
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false
            )
        ) {
            skyhubLostControlContent(model, lifecycleScope)
        }
    }

    /**
     * Shows a dialog only while uploadState is Uploading; in every other upload state this emits
     * nothing.
     */
    @Composable
    fun UploadMissionDialog(
        model: MissionViewModel = koinViewModel()
    ) {
        val uiState = model.uiState.collectAsState()

        val uploadingState = uiState.value.uploadState
        if (uploadingState is MissionUploadingState.Uploading) {
            UploadMissionWithProgressDialog(uploadingState)
        }
    }

    @Composable
    fun UploadMissionWithProgressDialog(
        uploadState: MissionUploadingState.Uploading,
    ) {
        // The dismiss handler and the title and button slots are empty, so the dialog cannot be
        // closed by the user and disappears only when uploadState leaves Uploading.
        AlertDialog(
            onDismissRequest = { },
            confirmButton = {

            },
            title = {

            },
                text = {
                    uploadMissionProgressContent(
                        uploadState
                    )
                }
        )
    }

}
