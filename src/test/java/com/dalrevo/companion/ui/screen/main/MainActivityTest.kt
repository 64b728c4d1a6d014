package com.dalrevo.companion.ui.screen.main

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import com.dalrevo.companion.AppStart
import com.dalrevo.companion.notifications.NotificationManager
import com.dalrevo.facade.vehicle.AutopilotState
import dji.sdk.keyvalue.key.BatteryKey
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.v5.manager.ConnectedAircraft
import dji.v5.manager.KeyManager
import dji.v5.manager.aircraft.rtk.RTKCenter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val app = AppStart()

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun topBarShowsTheAircraftsBatteriesAndSatellites() {
        app.startMain()
        app.aircraft()
        // An aircraft without an RTK module: the flight controller reports its GPS count.
        RTKCenter.getInstance().reset(false, null)
        val satellites = ConnectedAircraft.value(FlightControllerKey.KeyGPSSatelliteCount)
        val percent = ConnectedAircraft.value(BatteryKey.KeyChargeRemainingInPercent, 1)
        val volts = "%.2f V".format(Locale.US, ConnectedAircraft.value(BatteryKey.KeyVoltage, 1) / 1000.0)

        app.await { compose.onAllNodesWithText("$percent%").fetchSemanticsNodes().size == 2 }
        compose.onAllNodesWithText(volts).assertCountEquals(2)
        app.await { compose.onAllNodesWithText("$satellites").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aLowBatteryNotificationAppearsAndIsDismissedBySwipe() {
        app.startMain()
        app.aircraft()
        val notifications = GlobalContext.get().get<NotificationManager>().notifications

        // The stand-in's battery falls to its low warning threshold.
        val threshold = ConnectedAircraft.value(FlightControllerKey.KeyLowBatteryWarningThreshold)
        KeyManager.getInstance().setValue(KeyTools.createKey(BatteryKey.KeyChargeRemainingInPercent, 0), threshold, null)
        app.await { compose.onAllNodesWithText("Low battery level.").fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Low battery level.").performTouchInput { swipeRight(startX = left, endX = left + 600f) }
        app.await { notifications.value.isEmpty() }
        compose.onNodeWithText("Low battery level.").assertDoesNotExist()
    }

    @Test
    fun controlButtonAsksForConfirmationAndNoDoesNothing() {
        app.startMain()
        app.aircraft()
        app.await { compose.onAllNodesWithContentDescription("Take off").fetchSemanticsNodes().size == 1 }

        compose.onNodeWithContentDescription("Take off").performClick()
        compose.onNodeWithText("Take off?").assertExists()
        compose.onNodeWithText("No").performClick()
        app.run(500)

        compose.onNodeWithText("Take off?").assertDoesNotExist()
        assertFalse(app.aircraft().autopilot.state.value is AutopilotState.TakingOff)
    }

    @Test
    fun backTwiceExits() {
        val main = app.startMain()

        main.onBackPressedDispatcher.onBackPressed()
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)

        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
