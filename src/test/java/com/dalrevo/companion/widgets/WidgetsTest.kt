/*
 * Drives the main screen's widgets end to end under Robolectric: the video widget's lens choice,
 * the live-stream widget's start and stop, and the obstacle sensor's distance bands. Each test
 * starts the main activity through the AppStart rule and acts through the compose rule or the
 * SDK's managers. It then polls with app.await until the screen or the aircraft's key values catch
 * up, because those updates arrive asynchronously.
 */
package com.dalrevo.companion.widgets

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import com.dalrevo.companion.AppStart
import com.dalrevo.companion.Application
import com.dalrevo.companion.createAppComposeRule
import com.dalrevo.companion.dataStore
import com.dalrevo.companion.datastore.PreferencesConstants
import com.dalrevo.companion.widgets.obstacle.ObstacleHorizontalSensorWidgetViewModel
import com.dalrevo.companion.widgets.obstacle.ObstacleHorizontalSensorWidgetViewModel.ObstacleAreaType
import dji.sdk.keyvalue.key.CameraKey
import dji.sdk.keyvalue.value.camera.CameraVideoStreamSourceType
import dji.v5.manager.ConnectedAircraft
import dji.v5.manager.aircraft.perception.PerceptionManager
import dji.v5.manager.aircraft.perception.data.ObstacleData
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
class WidgetsTest {

    @get:Rule
    val app = AppStart()

    @get:Rule
    val compose = createAppComposeRule()

    /**
     * Unlike onNodeWithText followed by assertExists, this returns false instead of throwing when
     * nothing matches, so it can be polled inside await.
     */
    private fun shows(text: String) = compose.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aLensChosenOnTheVideoWidgetBecomesTheCamerasStreamSource() {
        app.startMain()
        app.await { shows("Zoom") }

        compose.onNodeWithText("Zoom").performClick()
        // The click is checked where it lands, in the camera's stream-source key value, not in the
        // widget's own state.
        app.await { ConnectedAircraft.value(CameraKey.KeyCameraVideoStreamSource, 0) == CameraVideoStreamSourceType.ZOOM_CAMERA }
    }

    @Test
    fun theLiveStreamIndicatorFollowsTheStreamStartedAndStoppedOnTheWidget() {
        val main = app.startMain()
        // The settings are written after the main screen has started, so the wait below also
        // proves that the widget reacts to a stored change.
        runBlocking {
            main.dataStore.edit {
                it[PreferencesConstants.liveStreamWidgetEnabled] = true
                it[PreferencesConstants.liveStreamRtmpUrl] = "rtmp://localhost/live"
                it[PreferencesConstants.liveStreamKey] = "key"
            }
        }
        app.await { shows("Start") }
        // The indicator must be absent before any stream starts, so its later appearance can only
        // come from the click.
        check(!shows("Live streaming"))

        compose.onNodeWithText("Start").performClick()
        app.await { shows("Live streaming") && shows("Stop") }

        compose.onNodeWithText("Stop").performClick()
        app.await { !shows("Live streaming") && shows("Start") }
    }

    @Test
    fun theObstacleAreaTypeFollowsTheDistancesAroundTheAircraft() {
        app.startMain()
        // A separate view model on the application's link, whose state flows are read directly
        // instead of through the screen.
        val model = ObstacleHorizontalSensorWidgetViewModel(Application.rcLink)
        // The stand-in aircraft warns at 10 m and brakes at 5 m.
        fun report(vararg millimetres: Int, expected: ObstacleAreaType) {
            // Each report gives four horizontal distances in millimetres. The wait checks the
            // band, and also that each area's distance in metres times 1000 gives back the
            // reported millimetres; for example, 6_500 becomes 6.5.
            PerceptionManager.getInstance().reportObstacleData(ObstacleData(millimetres.toList(), 0, 0))
            app.await { model.areaType.value == expected && model.areas.value.map { it.distance * 1000 } == millimetres.map { it.toDouble() } }
        }
        report(20_000, 30_000, 20_000, 40_000, expected = ObstacleAreaType.Safety)
        report(20_000, 8_000, 20_000, 40_000, expected = ObstacleAreaType.Warning)
        // One obstacle nearer than the braking distance outranks the other at 8 m, so the nearest
        // obstacle picks the band.
        report(3_000, 8_000, 20_000, 40_000, expected = ObstacleAreaType.Alert)
        // Going back to only far distances returns the band to Safety, so a band does not stick
        // once it has been reached.
        report(20_000, 30_000, 20_000, 40_000, expected = ObstacleAreaType.Safety)
        // Within the warning distance, the widget shows the nearest obstacle.
        report(20_000, 6_500, 20_000, 40_000, expected = ObstacleAreaType.Warning)
        app.await { shows("6.5 m") }
    }
}
