/*
 * Robolectric tests of the main screen with the whole app running under the AppStart rule. Each
 * test starts the main activity and gets its connected aircraft. It then changes values on
 * ConnectedAircraft or KeyManager, or drives the UI, and polls with app.await until the screen or
 * the app state reflects the change. Expected texts are mostly derived from the aircraft's own
 * values rather than written as constants, so they follow whatever it reports.
 */
package com.dalrevo.companion.ui.screen.main

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.dalrevo.companion.AppStart
import com.dalrevo.companion.createAppComposeRule
import com.dalrevo.companion.dataStore
import com.dalrevo.companion.datastore.PreferencesConstants
import com.dalrevo.companion.notifications.NotificationManager
import com.dalrevo.facade.vehicle.AutopilotState
import dji.sdk.keyvalue.key.BatteryKey
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.value.common.LocationCoordinate3D
import dji.sdk.keyvalue.value.common.Velocity3D
import dji.v5.manager.ConnectedAircraft
import dji.v5.manager.KeyManager
import dji.v5.manager.aircraft.rtk.RTKCenter
import java.io.File
import java.net.InetAddress
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ucs.server.UcsServerStandIn

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val app = AppStart()

    @get:Rule
    val compose = createAppComposeRule()

    @Test
    fun topBarShowsTheAircraftsBatteriesAndSatellites() {
        // The main activity is started first. Then aircraft() provides the connected aircraft, and
        // the checks read its values only after that call.
        app.startMain()
        app.aircraft()
        // An aircraft without an RTK module: the flight controller reports its GPS count.
        RTKCenter.getInstance().reset(false, null)
        // The values are read from the aircraft rather than hard-coded, so the expected texts
        // match whatever it reports.
        val satellites = ConnectedAircraft.value(FlightControllerKey.KeyGPSSatelliteCount)
        val percent = ConnectedAircraft.value(BatteryKey.KeyChargeRemainingInPercent, 1)
        // KeyVoltage is divided by 1000 and shown with two decimals in Locale.US, so the decimal
        // point never becomes a comma. For example, 15400 becomes "15.40 V".
        val volts = "%.2f V".format(Locale.US, ConnectedAircraft.value(BatteryKey.KeyVoltage, 1) / 1000.0)

        // Exactly two nodes must carry the percentage and the voltage, so showing the value once
        // or three times fails. The satellite count needs only one node.
        app.await { compose.onAllNodesWithText("$percent%").fetchSemanticsNodes().size == 2 }
        app.await { compose.onAllNodesWithText(volts).fetchSemanticsNodes().size == 2 }
        app.await { compose.onAllNodesWithText("$satellites").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theValuesBarShowsTheAltitudeAndTheSpeed() {
        app.startMain()
        app.aircraft()
        val at = ConnectedAircraft.value(FlightControllerKey.KeyAircraftLocation3D)
        // 30 m up, at 4 m/s north and 3 m/s east.
        ConnectedAircraft.set(FlightControllerKey.KeyAircraftLocation3D, LocationCoordinate3D(at.latitude, at.longitude, 30.0))
        ConnectedAircraft.set(FlightControllerKey.KeyAircraftVelocity, Velocity3D(4.0, 3.0, 0.0))
        // The altitude is the 30 m just set. The speed is the horizontal magnitude sqrt(4² + 3²) =
        // 5, shown as "5.0".
        app.await { listOf("30.0", "5.0").all { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
    }

    @Test
    fun aLowBatteryNotificationAppearsAndIsDismissedBySwipe() {
        app.startMain()
        app.aircraft()
        // The app's NotificationManager is taken from the global Koin container. Its list is
        // checked after the swipe, separately from the UI.
        val notifications = GlobalContext.get().get<NotificationManager>().notifications

        // The stand-in's battery falls to its low warning threshold.
        val threshold = ConnectedAircraft.value(FlightControllerKey.KeyLowBatteryWarningThreshold)
        // The charge is set equal to the threshold, not below it, so the warning must already fire
        // at the threshold value itself.
        KeyManager.getInstance().setValue(KeyTools.createKey(BatteryKey.KeyChargeRemainingInPercent, 0), threshold, null)
        app.await { compose.onAllNodesWithText("Low battery level.").fetchSemanticsNodes().isNotEmpty() }

        // The swipe starts at the node's left edge and moves 600 px right, far enough to dismiss
        // the notification.
        compose.onNodeWithText("Low battery level.").performTouchInput { swipeRight(startX = left, endX = left + 600f) }
        // Dismissal must empty the manager's list and also remove the text from the screen. Each
        // is awaited separately.
        app.await { notifications.value.isEmpty() }
        app.await { compose.onAllNodesWithText("Low battery level.").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun controlButtonAsksForConfirmationAndNoDoesNothing() {
        app.startMain()
        app.aircraft()
        // The test waits for exactly one Take off button before clicking, so the click cannot hit
        // a duplicate or a button not yet composed.
        app.await { compose.onAllNodesWithContentDescription("Take off").fetchSemanticsNodes().size == 1 }

        compose.onNodeWithContentDescription("Take off").performClick()
        compose.onNodeWithText("Take off?").assertExists()
        compose.onNodeWithText("No").performClick()
        // The app runs on for a while after "No", so a takeoff started by mistake would have time
        // to show in the autopilot state.
        app.run(500)

        compose.onNodeWithText("Take off?").assertDoesNotExist()
        assertFalse(app.aircraft().autopilot.state.value is AutopilotState.TakingOff)
    }

    @Test
    @Config(qualifiers = "w960dp-h600dp-land-mdpi")
    fun theServersLoginRequestOpensTheLoginDialogWhoseLoginOpensTheLibrary() {
        // Discovery port 0 lets the system pick a free port. The actual port is read back from
        // server.discoveryPort.
        val server = UcsServerStandIn.fromFile(File("stubs/ucs/server/example-data.json"), "6.1.0", discoveryPort = 0)
        // No login stored: the app finds the stand-in through its discovery setting.
        runBlocking {
            ApplicationProvider.getApplicationContext<Context>().dataStore.edit {
                it.clear()
                it[PreferencesConstants.ucsDiscoveryAddress] = "${InetAddress.getLoopbackAddress().hostAddress}:${server.discoveryPort}"
            }
        }
        // use closes the server when the block ends, also when an await or assertion throws.
        server.use {
            app.startTransmitter(app.startMain())
            app.await { compose.onAllNodesWithText("UgCS credentials required").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("Menu").performClick()
            compose.onNodeWithText("Library").performClick()

            // Both the field and the button carry the text "Login". The button is told apart as
            // clickable and without a set-text action.
            val login = compose.onNode(hasText("Login") and hasClickAction() and !hasSetTextAction())
            compose.onNode(hasText("Password") and hasSetTextAction()).performTextInput("operator-password")
            login.performClick()
            // Clicking with only the password filled must flag the empty login field before the
            // second attempt succeeds.
            app.await { compose.onAllNodesWithText("This field cannot be empty.").fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasText("Login") and hasSetTextAction()).performTextInput("operator")
            login.performClick()

            // The library's content appearing shows that the login worked, and the credentials
            // notice must be gone too.
            app.await { compose.onAllNodesWithText("Demo").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("UgCS credentials required").assertDoesNotExist()
        }
    }

    @Test
    fun backTwiceExits() {
        val main = app.startMain()

        // The first back press only shows the toast and leaves the activity running. The second
        // press finishes it.
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)

        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
