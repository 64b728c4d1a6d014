/*
 * Drives the whole app on a landscape 1280×720 dp screen. A route written into local route storage
 * is opened from the library's On device section and uploaded from waypoint 2. It is then started,
 * paused, resumed and stopped, and each step is checked on the aircraft's uploadingState and
 * executionState. The AppStart rule starts the app and waits on conditions, while the compose rule
 * finds and clicks nodes. Route buttons go through routeButton because their labels sit in the
 * unmerged tree.
 */
package com.dalrevo.companion.offline.route

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.dalrevo.companion.AppStart
import com.dalrevo.companion.Application
import com.dalrevo.facade.vehicle.route.MissionExecutionState
import com.dalrevo.facade.vehicle.route.MissionUploadingState
import com.dalrevo.companion.createAppComposeRule
import com.dalrevo.companion.widgets.map.WaypointSelectionController
import java.io.File
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class RouteFlightTest {

    @get:Rule
    val app = AppStart()

    @get:Rule
    val compose = createAppComposeRule()

    /**
     * Matches clickable nodes that have the label somewhere in their unmerged subtree. Several may
     * match, and clickRouteButton takes the first.
     */
    private fun routeButton(label: String) =
        compose.onAllNodes(hasClickAction() and hasAnyDescendant(hasText(label)), useUnmergedTree = true)

    private fun clickRouteButton(label: String) {
        // Waiting first keeps the [0] index from failing while the panel is still being composed.
        app.await { routeButton(label).fetchSemanticsNodes().isNotEmpty() }
        routeButton(label)[0].performClick()
    }

    private fun waitForText(text: String) = app.await { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aRouteOnTheDeviceIsUploadedAndStarted() {
        // The example route kept on the device.
        val example = Json.parseToJsonElement(File("stubs/ucs/server/example-data.json").readText()).jsonObject
        // Takes the entry with id "102" from the example data. first throws if no such entry
        // exists, and !! fails on an entry without an id.
        val pasture = example.getValue("routes").jsonArray.map { it.jsonObject }.first { it["id"]!!.jsonPrimitive.content == "102" }
        val storage = File(ApplicationProvider.getApplicationContext<android.content.Context>().filesDir, Application.LOCAL_ROUTE_STORAGE_DIR)
        storage.mkdirs()
        // The stored file splits the entry in two: "info" holds every field but "route", and
        // "route" holds the route itself.
        File(storage, "102.route.json").writeText(buildJsonObject {
            put("info", kotlinx.serialization.json.JsonObject(pasture - "route"))
            put("route", pasture.getValue("route"))
        }.toString())

        // The file is already on disk when the app starts and the library is later opened through
        // the menu.
        app.startMain()
        // The later steps wait on this aircraft's uploadingState and executionState.
        val aircraft = app.aircraft()
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Library").performClick()
        compose.onNodeWithText("On device").performClick()
        waitForText("Demo")
        compose.onNodeWithText("Demo").performClick()
        waitForText("Pasture loop")
        compose.onNodeWithText("Pasture loop").performClick()

        // The route buttons: their labels are outside the merged semantics of the button.
        clickRouteButton("Upload")
        waitForText("Upload route to aircraft")
        // The start waypoint picked on the map (whose taps the selection controller takes).
        compose.onNodeWithText("Start from waypoint").performClick()
        compose.onNodeWithText("Select on map").performClick()
        waitForText("Select the start waypoint on the map")
        // The controller held by Koin is told to select waypoint 2, as a map tap would be. The
        // dialog then asks to confirm that start.
        KoinJavaComponent.get<WaypointSelectionController>(WaypointSelectionController::class.java).select(2)
        waitForText("Upload the route starting from waypoint 2?")
        compose.onNodeWithText("Approve").performClick()
        waitForText("Upload route to aircraft")
        compose.onNodeWithText("Upload").performClick()
        app.await { aircraft.uploadingState.value is MissionUploadingState.Uploaded }
        val mission = (aircraft.uploadingState.value as MissionUploadingState.Uploaded).mission
        assertEquals(102, mission.id)
        // The uploaded path holds two locations, the ones left when the upload starts from
        // waypoint 2.
        assertEquals(2, mission.path.locations.size)

        clickRouteButton("Start")
        compose.onNodeWithText("Start the route?").assertExists()
        compose.onNodeWithText("Yes").performClick()
        // Start asks for confirmation, and the mission runs only after Yes.
        app.await { aircraft.executionState.value is MissionExecutionState.Executing }

        // Pause and Resume (with confirmation), then Stop (with confirmation).
        clickRouteButton("Pause")
        app.await { aircraft.executionState.value is MissionExecutionState.Paused }
        clickRouteButton("Resume")
        compose.onNodeWithText("Resume the route?").assertExists()
        compose.onNodeWithText("Yes").performClick()
        app.await { aircraft.executionState.value is MissionExecutionState.Executing }
        // The button beside Pause has no label to search by, so it is found by position. It is the
        // clickable node that ends left of Pause and whose vertical centre lies within 1 px of
        // Pause's.
        app.await { routeButton("Pause").fetchSemanticsNodes().isNotEmpty() }
        val primary = routeButton("Pause").fetchSemanticsNodes().single().boundsInRoot
        compose.onNode(hasClickAction() and SemanticsMatcher("the button beside the route's") {
            it.boundsInRoot.right <= primary.left && abs(it.boundsInRoot.center.y - primary.center.y) < 1f
        }).performClick()
        compose.onNodeWithText("Stop the route?").assertExists()
        compose.onNodeWithText("Yes").performClick()
        // After Stop, the state only has to leave Executing, and any other state passes.
        app.await { aircraft.executionState.value !is MissionExecutionState.Executing }
    }
}
