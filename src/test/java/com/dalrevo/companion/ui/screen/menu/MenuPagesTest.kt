/*
 * Tests each settings page as the running app opens it from the top bar, with AppStart supplying
 * the app and its connected aircraft. Before each test the datastore is cleared. openMenu then
 * opens the menu, and openPage switches pages by tab index. After acting on a control, the test
 * polls with app.await until the change shows on the aircraft: ConnectedAircraft keys,
 * PerceptionManager, the live stream manager, or in the datastore. The helpers find nodes that
 * have no label of their own: switchAfter walks a label's siblings, field matches editable nodes
 * by label, and setProgress drives sliders.
 */
package com.dalrevo.companion.ui.screen.menu

import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.dalrevo.companion.AppStart
import com.dalrevo.companion.BuildConfig
import com.dalrevo.companion.createAppComposeRule
import com.dalrevo.companion.dataStore
import com.dalrevo.companion.datastore.PreferencesConstants
import com.dalrevo.companion.datastore.Settings
import com.dalrevo.companion.datastore.ntripSettings
import com.dalrevo.facade.rtk.NtripSettings
import com.dalrevo.facade.settings.ExperimentalFeature
import com.sun.net.httpserver.HttpServer
import dji.sdk.keyvalue.key.DJIKeyInfo
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.RtkBaseStationKey
import dji.sdk.keyvalue.value.rtkbasestation.RTKReferenceStationSource
import dji.sdk.keyvalue.value.rtkbasestation.RTKServiceState
import dji.v5.manager.ConnectedAircraft
import dji.v5.manager.aircraft.perception.PerceptionManager
import dji.v5.manager.datacenter.MediaDataCenter
import dji.v5.manager.datacenter.livestream.LiveVideoBitrateMode
import dji.v5.manager.datacenter.livestream.StreamQuality
import dji.v5.manager.aircraft.perception.data.ObstacleAvoidanceType
import dji.v5.manager.aircraft.perception.data.PerceptionInfo
import dji.v5.manager.aircraft.perception.listener.PerceptionInformationListener
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.math.abs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The settings menu as the running app opens it from the top bar, on the stand-in aircraft. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class MenuPagesTest {

    @get:Rule
    val app = AppStart()

    @get:Rule
    val compose = createAppComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * With no stored settings, every test starts from defaults; for example, the menu opens on the
     * RTK page.
     */
    @Before
    fun clearSettings() = runBlocking<Unit> { context.dataStore.edit { it.clear() } }

    /**
     * Returns a boolean instead of asserting, so it can be polled inside app.await.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun <T> device(info: DJIKeyInfo<T>): T = ConnectedAircraft.value(info)

    /** Starts the app, waits for its aircraft and opens the menu from the top bar (on the RTK page). */
    private fun openMenu() {
        app.startMain()
        app.aircraft()
        // The first click hits the top bar's icon, found by content description. The second hits
        // the "Menu" entry it opens.
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Menu").performClick()
        app.await { shows("RTK mode") }
    }

    /** Opens the rail's [index]th page and waits for its [text]. */
    private fun openPage(index: Int, text: String) {
        // Tabs are taken in order by their Tab role; index 0 is the RTK page. A wrong index throws
        // instead of matching another page.
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))[index].performClick()
        app.await { shows(text) }
    }

    /** The first switch after [label] (the rows have no node of their own). */
    private fun switchAfter(label: String): SemanticsNodeInteraction {
        // Only the label's parent and siblings are searched. parent!! throws if the label has
        // none.
        val node = compose.onNodeWithText(label).fetchSemanticsNode()
        val siblings = node.parent!!.children
        // The search starts at the label's own position among the siblings, and the first node
        // with a toggle state wins. In [label, description, switch] that is the switch; if none
        // follows, first throws NoSuchElementException.
        val switch = siblings.drop(siblings.indexOfFirst { it.id == node.id })
            .first { SemanticsProperties.ToggleableState in it.config }
        // The matcher pins the node found at lookup by its semantics id. Callers look the switch
        // up again each time, as the waits do.
        return compose.onNode(SemanticsMatcher("the switch after $label") { it.id == switch.id })
    }

    /**
     * Matching the set-text action picks the text field itself, not a plain label with the same
     * text.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    /** The stand-in's obstacle avoidance settings (a new listener hears them at once). */
    private fun perception(): PerceptionInfo {
        // The listener is removed right after being added, so the value must be delivered during
        // the add call. Otherwise info!! throws.
        var info: PerceptionInfo? = null
        val listener = PerceptionInformationListener { info = it }
        PerceptionManager.getInstance().addPerceptionInformationListener(listener)
        PerceptionManager.getInstance().removePerceptionInformationListener(listener)
        return info!!
    }

    /**
     * The value is passed to the slider's SetProgress action in the slider's own units, such as
     * percent or metres.
     */
    private fun SemanticsNodeInteraction.setProgress(value: Float) =
        performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    @Test
    fun everyPageOpensFromTheTopBarsMenu() {
        openMenu()
        // The rail must have exactly six tabs, one for each page opened below.
        assertEquals(6, compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).fetchSemanticsNodes().size)
        openPage(1, "Smart return to home")
        openPage(2, "Sound enabled")
        openPage(3, "RTMP URL")
        openPage(4, "Diagnostics")
        // The About page's text is built from BuildConfig.VERSION_NAME, so it follows the build.
        openPage(5, "Version: ${BuildConfig.VERSION_NAME}")
        openPage(0, "RTK mode")
    }

    @Test
    fun theMenuOpensAgainOnThePageLastChosen() {
        openMenu()
        openPage(2, "Sound enabled")
        // The close icon right of the menu's title.
        val title = compose.onNodeWithText("Settings").fetchSemanticsNode().boundsInRoot
        compose.onNode(hasClickAction() and SemanticsMatcher("the close icon") {
            it.boundsInRoot.left > title.right && abs(it.boundsInRoot.center.y - title.center.y) < 1f
        }).performClick()
        // After closing, the menu is reopened without choosing a page, so showing "Sound enabled"
        // proves the last page was remembered.
        app.await { !shows("Sound enabled") }

        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Menu").performClick()
        app.await { shows("Sound enabled") }
    }

    @Test
    fun smartRthAndBatteryThresholdsReachTheFlightController() {
        openMenu()
        openPage(1, "Smart return to home")
        // The aircraft starts with critical 10% and low 25%, which the labels must show before any
        // change.
        app.await { shows("Critical: 10%") && shows("Low: 25%") }

        switchAfter("Smart return to home").performClick()
        app.await { device(FlightControllerKey.KeyLowBatteryRTHEnabled) == false }
        // Wrapping the assertion in runCatching makes it a boolean, so await retries until the
        // switch has turned off.
        app.await { runCatching { switchAfter("Smart return to home").assertIsOff() }.isSuccess }

        // The slider's thumbs: the critical level, then the low level (percent).
        val thumbs = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        thumbs[0].setProgress(15f)
        app.await { shows("Critical: 15%") }
        thumbs[1].setProgress(30f)
        app.await { shows("Low: 30%") }
        // Once the labels show, the new thresholds must also be on the flight controller: 15 and
        // 30.
        assertEquals(15, device(FlightControllerKey.KeySeriousLowBatteryWarningThreshold))
        assertEquals(30, device(FlightControllerKey.KeyLowBatteryWarningThreshold))
    }

    @Test
    fun obstacleAvoidanceTypeAndDistancesReachTheAircraft() {
        openMenu()
        openPage(1, "Obstacle avoidance")
        val none = compose.onNode(hasText("None") and isSelectable())
        // The option is scrolled into view first. On the aircraft, the UI's "None" corresponds to
        // ObstacleAvoidanceType.CLOSE.
        none.performScrollTo().performClick()
        app.await { perception().obstacleAvoidanceType == ObstacleAvoidanceType.CLOSE }
        app.await { runCatching { none.assertIsSelected() }.isSuccess }

        // The horizontal row's "Change": brake 5 m, warning 10 m on the stand-in.
        compose.onAllNodesWithText("Change")[0].performScrollTo().performClick()
        app.await { shows("Brake distance: 5.0 m") }
        // Only sliders inside the dialog are taken, so the page's own sliders behind it cannot
        // shift the indices.
        val thumbs = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress) and hasAnyAncestor(isDialog()))
        thumbs[0].setProgress(4f)
        // 4f reaches the aircraft as exactly 4.0, so the exact double comparison holds.
        app.await { perception().horizontalObstacleAvoidanceBrakingDistance == 4.0 }
        thumbs[1].setProgress(12f)
        app.await { perception().horizontalObstacleAvoidanceWarningDistance == 12.0 }
        // The label shows the new warning distance with one decimal.
        app.await { shows("Warning distance: 12.0 m") }
    }

    @Test
    fun liveStreamBitrateAndQualityReachTheAircraft() {
        openMenu()
        openPage(3, "RTMP URL")
        val stream = MediaDataCenter.getInstance().liveStreamManager
        compose.onNodeWithText("4M").performScrollTo().performClick()
        // Choosing "4M" must both switch to manual mode and set 4_000_000 bit/s. Both are checked
        // in one wait.
        app.await { stream.liveVideoBitrateMode == LiveVideoBitrateMode.MANUAL && stream.liveVideoBitrate == 4_000_000 }
        compose.onNodeWithText("Full HD").performScrollTo().performClick()
        app.await { stream.liveStreamQuality == StreamQuality.FULL_HD }
        // "Auto" must put the bitrate mode back to AUTO.
        compose.onNodeWithText("Auto").performClick()
        app.await { stream.liveVideoBitrateMode == LiveVideoBitrateMode.AUTO }
    }

    @Test
    fun anExperimentalFeatureIsTurnedOnOnlyOnceApproved() {
        val label = "Allow moving route control buttons"
        // The stored set is read fresh on each call, and orEmpty makes `in` work when nothing is
        // stored yet.
        val stored = { runBlocking { Settings.ExperimentalFeatures.loadPreservedData(context).first() }?.set.orEmpty() }
        openMenu()
        openPage(4, "Diagnostics")

        // Turning the switch on opens an approval dialog first instead of enabling the feature.
        switchAfter(label).performScrollTo().performClick()
        app.await { shows("Experimental feature") }
        compose.onNodeWithText("Decline").performClick()
        // After "Decline", the app runs on for a while before the checks, so a late change would
        // have time to show.
        app.run(300)
        switchAfter(label).assertIsOff()
        // A declined request must leave the switch off and the feature out of the stored set.
        assertFalse(ExperimentalFeature.AllowToMoveRouteControlButtons(true) in stored())

        switchAfter(label).performClick()
        app.await { shows("Experimental feature") }
        compose.onNodeWithText("Approve").performClick()
        // Only after "Approve" does the enabled feature appear in the stored set.
        app.await { ExperimentalFeature.AllowToMoveRouteControlButtons(true) in stored() }
    }

    @Test
    @Config(qualifiers = "w960dp-h600dp-land-mdpi")
    fun theMetricsEndpointIsTestedAndAppliedInItsDialog() {
        // An InfluxDB write endpoint on this machine.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // /write answers 204 with no body (length -1), which is enough for the dialog's Test to
        // report OK.
        server.createContext("/write") { it.sendResponseHeaders(204, -1); it.close() }
        server.start()
        try {
            val endpoint = "http://${server.address.hostString}:${server.address.port}"
            openMenu()
            openPage(4, "Diagnostics")
            switchAfter("Send metrics online").performScrollTo().performClick()
            app.await { shows("Metrics endpoint") }
            field("Endpoint URL").performTextReplacement(endpoint)
            field("Database name").performTextReplacement("flights")
            compose.onNodeWithText("Test").performClick()
            // "OK" appears only after Test has reached the local server.
            app.await { shows("OK") }

            compose.onNodeWithText("Apply").performClick()
            // Apply must close the dialog and show the endpoint on the page. The database name and
            // the send flag must also be stored.
            app.await { shows(endpoint) && !shows("Metrics endpoint") }
            val stored = runBlocking { context.dataStore.data.first() }
            assertEquals("flights", stored[PreferencesConstants.metricsDbName])
            assertEquals(true, stored[PreferencesConstants.metricsSendOnline])
        } finally {
            // The server is stopped in finally, so its port is freed even when a wait fails.
            server.stop(0)
        }
    }

    @Test
    fun theSimulatorStartsAtTheTypedCoordinates() {
        openMenu()
        openPage(4, "Diagnostics")
        // The coordinates are typed before the simulator is switched on, since they are what it
        // starts at.
        field("Latitude").performScrollTo().performTextReplacement("47.3769")
        field("Longitude").performTextReplacement("8.5417")

        switchAfter("Enable simulator mode").performScrollTo().performClick()
        app.await { shows("Approve") }
        compose.onNodeWithText("Approve").performClick()
        // Once the simulator runs, the aircraft's location must equal the typed values within
        // 1e-9.
        app.await { device(FlightControllerKey.KeyIsSimulatorStarted) == true }
        val location = device(FlightControllerKey.KeyAircraftLocation3D)
        assertEquals(47.3769, location.latitude, 1e-9)
        assertEquals(8.5417, location.longitude, 1e-9)
    }

    @Test
    fun rtkModesAndTheNtripAccountReachTheAircraft() {
        openMenu()
        // The mode's field, and an entry of the list it opens.
        val shown = { text: String -> SemanticsMatcher("mode $text") { it.config.getOrNull(SemanticsProperties.EditableText)?.text == text } }
        val mode = { text: String -> compose.onNode(shown(text)) }
        val entry = { text: String -> compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isPopup())) }
        // The test waits until the field shows "Disabled", the mode with no stored settings.
        app.await { compose.onAllNodes(shown("Disabled")).fetchSemanticsNodes().isNotEmpty() }

        // NTRIP with no stored account asks for one, then connects with it.
        mode("Disabled").performClick()
        // With no stored account, choosing custom network RTK opens the account dialog with its
        // Connect button.
        entry("Custom network RTK").performClick()
        app.await { shows("Connect") }
        field("Host").performTextReplacement("caster.example.com")
        field("Port").performTextReplacement("2101")
        field("User").performTextReplacement("pilot")
        field("Password").performTextReplacement("secret")
        field("Mount point").performTextReplacement("RTCM3")
        compose.onNodeWithText("Connect").performScrollTo().performClick()
        // The wait ends only when the service is transmitting and the dialog has closed.
        app.await {
            device(RtkBaseStationKey.KeyRTKCustomNetworkServiceState) == RTKServiceState.TRANSMITTING &&
                !shows("Connect")
        }
        // The source must be NTRIP, and the stored account must equal the typed one, with the port
        // parsed to 2101.
        assertEquals(RTKReferenceStationSource.NTRIP_NETWORK_SERVICE, device(RtkBaseStationKey.KeyRTKReferenceStationSource))
        assertEquals(
            NtripSettings("caster.example.com", 2101, "pilot", "secret", "RTCM3"),
            runBlocking { context.dataStore.data.first().ntripSettings() }
        )

        // D-RTK needs the aircraft restarted, which the menu says.
        mode("Custom network RTK").performClick()
        entry("D-RTK").performClick()
        // Choosing D-RTK shows a restart notice, which "Close" dismisses.
        app.await { shows("Remotely restart Vigilance system") }
        compose.onNodeWithText("Close").performClick()

        mode("Custom network RTK").performClick()
        entry("Disabled").performClick()
        // Choosing "Disabled" must set the reference source back to NONE.
        app.await { device(RtkBaseStationKey.KeyRTKReferenceStationSource) == RTKReferenceStationSource.NONE }
    }
}
