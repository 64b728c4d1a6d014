package com.dalrevo.companion.ui.screen.main

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dalrevo.companion.AppStart
import com.dalrevo.companion.Application
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val app = AppStart()

    @get:Rule
    val compose = createEmptyComposeRule()

    private fun aircraft() = runBlocking {
        withTimeout(10_000) { Application.rcLink.rc.filterNotNull().first().aircraft.filterNotNull().first() }
    }

    @Test
    fun topBarShowsTheAircraftsBatteriesAndSatellites() {
        app.startMain()
        // The count the flight controller reports (GPS, or RTK while it has one).
        val satellites = runBlocking { withTimeout(10_000) { aircraft().flightController.satelliteCount.filterNotNull().first { it > 0 } } }

        app.await { compose.onAllNodesWithText("95%").fetchSemanticsNodes().size == 2 }
        compose.onAllNodesWithText("52.20 V").assertCountEquals(2)
        app.await { compose.onAllNodesWithText("$satellites").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun controlButtonAsksForConfirmationAndNoDoesNothing() {
        app.startMain()
        aircraft()
        app.await { compose.onAllNodesWithContentDescriptionCount("Take off") == 1 }

        compose.onNodeWithContentDescription("Take off").performClick()
        compose.onNodeWithText("Take off?").assertExists()
        compose.onNodeWithText("No").performClick()
        app.run(500)

        compose.onNodeWithText("Take off?").assertDoesNotExist()
        assertFalse(aircraft().autopilot.state.value is com.dalrevo.facade.vehicle.AutopilotState.TakingOff)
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

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithContentDescriptionCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasContentDescription(text)).fetchSemanticsNodes().size
}
