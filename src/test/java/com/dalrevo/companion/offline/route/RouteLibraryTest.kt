/*
 * Exercises the route library panel and RouteLibrary against a UcsServerStandIn holding four
 * routes in two projects, Farm and Hills. Each test gets a fresh Koin holding a logged-in
 * IUcsHciFacade, an RcLink without a controller, an Environment inside a temporary folder, and
 * routeLibraryModule. setUp blocks until the facade is Authorized, so every test starts with a
 * live session. The tests cover listing by project, search and its order, keeping a copy on the
 * device and deleting it, following the selected project, and uploading an opened route with its
 * platform check.
 */
package com.dalrevo.companion.offline.route

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.core.app.ApplicationProvider
import com.dalrevo.companion.commands.RouteLibUploadArgs
import com.dalrevo.companion.commands.StartOption
import com.dalrevo.companion.route.Mission
import com.dalrevo.companion.settings.CryptographyService
import com.dalrevo.companion.settings.DataStoreHciCredentialsManager
import com.dalrevo.companion.ui.components.theme.UgcsCompanionTheme
import com.dalrevo.facade.route.MissionAction
import com.dalrevo.facade.settings.Environment
import com.dalrevo.facade.vehicle.FakeAutopilot
import com.dalrevo.facade.vehicle.FakeExecutor
import com.dalrevo.facade.vehicle.MemoryStateDao
import com.dalrevo.facade.vehicle.NoRcLink
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.TestFlightController
import com.dalrevo.facade.vehicle.route.MissionUploadingState
import com.dalrevo.facade.vehicle.route.RouteMappingService
import com.dalrevo.persist_state.AircraftState
import com.dalrevo.ucs.hci.facade.IUcsHciFacade
import com.dalrevo.ucs.hci.facade.UcsHciFacade
import com.google.crypto.tink.aead.AeadConfig
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.compose.KoinContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ucs.server.UcsServerStandIn
import ucs.vsm.sdk.model.VehiclePlatform

/** On the landscape screen of a remote controller. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class RouteLibraryTest {

    @get:Rule
    val folder = TemporaryFolder()

    @get:Rule
    val compose = createComposeRule()

    /** A route of three waypoints 100 m apart (northwards), 60 m over ground at 50 m. */
    private fun route(id: Int, name: String, mission: String, platform: VehiclePlatform, modified: String) = buildJsonObject {
        put("id", id)
        put("name", name)
        put("mission", mission)
        put("vehicle_platform", platform.name)
        put("modified", modified)
        put("route", buildJsonObject {
            put("route_id", id)
            // The altitude origin equals the ground elevation of every waypoint.
            put("altitude_origin", 50.0)
            putJsonArray("subcommands") {
                for (north in listOf(0.0, 100.0, 200.0)) addJsonObject {
                    put("type", "move")
                    // Latitude is in radians. North metres divided by an earth radius of 6 371 000
                    // m give the offset, so 100 m adds about 1.57e-5 rad.
                    put("latitude", Math.toRadians(56.95) + north / 6_371_000.0)
                    put("longitude", Math.toRadians(24.1))
                    // 110 m above sea level over ground at 50 m gives the 60 m above ground that
                    // altitudeAboveGround(2) is expected to return.
                    put("altitude_amsl", 110.0)
                    put("ground_elevation", 50.0)
                    put("speed", 5.0)
                }
            }
        })
    }

    /**
     * Farm's routes differ in modified time. Newest first, they come as Northeast strip (April),
     * North field (March) and South pond (February). Ridge alone is in Hills and on the
     * DjiMatrice30, which the upload test relies on for its refusal.
     */
    private val server = UcsServerStandIn(
        users = mapOf("operator" to "secret"),
        routes = listOf(
            route(1, "North field", "Farm", VehiclePlatform.DjiMatrice350RTK, "2024-03-01T10:00:00"),
            route(2, "Northeast strip", "Farm", VehiclePlatform.DjiMatrice350RTK, "2024-04-01T10:00:00"),
            route(3, "South pond", "Farm", VehiclePlatform.DjiMatrice350RTK, "2024-02-01T10:00:00"),
            route(4, "Ridge", "Hills", VehiclePlatform.DjiMatrice30, "2024-05-01T10:00:00"),
        ),
        discoveryPort = 0
    )
    /**
     * Runs the connect call off the test thread. tearDown cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private lateinit var hci: UcsHciFacade
    /**
     * Read from Koin on each access, so it always comes from the current test's Koin.
     */
    private val library: RouteLibrary
        get() = KoinJavaComponent.get(RouteLibrary::class.java)

    @Before
    fun setUp() {
        // Registers Tink's AEAD key types before CryptographyService is built.
        AeadConfig.register()
        val dataStore = PreferenceDataStoreFactory.create { File(folder.root, "settings.preferences_pb") }
        val credentials = DataStoreHciCredentialsManager(dataStore, CryptographyService(ApplicationProvider.getApplicationContext()))
        // The pair operator/secret is stored before the facade is built, and it matches the one
        // user the server knows.
        runBlocking { credentials.store(IUcsHciFacade.Credentials("operator", "secret")) }
        hci = UcsHciFacade(credentials)
        val noController = NoRcLink()
        startKoin {
            modules(
                module {
                    single<IUcsHciFacade> { hci }
                    single<RcLink> { noController }
                    // Both Environment paths lie inside the temporary folder, so anything kept
                    // there is removed after each test.
                    single { Environment(folder.root, File(folder.root, "routes_storage")) }
                    single { RouteMappingService() }
                },
                routeLibraryModule
            )
        }
        // connect runs in the background and runCatching swallows its failures. Only the loop
        // below detects a failed login, by running into its 10 s deadline.
        scope.launch { runCatching { hci.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), server.port)) } }
        val end = System.currentTimeMillis() + 10_000
        // Polls every 20 ms. check throws "Not logged in." once the deadline has passed.
        while (hci.state.value != IUcsHciFacade.State.Authorized) {
            check(System.currentTimeMillis() < end) { "Not logged in." }
            Thread.sleep(20)
        }
    }

    @After
    fun tearDown() {
        // The connecting coroutine is cancelled before Koin and the server go away.
        scope.cancel()
        stopKoin()
        server.close()
    }

    private fun showLibrary() = compose.setContent {
        // Koin's compose scope is the one of this test's Koin, not of an earlier test.
        KoinContext { UgcsCompanionTheme { MissionRouteLibraryPanel(onClose = {}) } }
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun openProject(name: String) {
        waitForText(name)
        compose.onNodeWithText(name).performClick()
    }

    @Test
    fun listsTheServersRoutesKeepsACopyOnTheDeviceAndDeletesIt() = runBlocking {
        showLibrary()
        waitForText("Hills")
        openProject("Farm")
        waitForText("South pond")
        compose.onNodeWithText("Ridge").assertDoesNotExist()

        // Newest first: the menu of the third row is South pond's.
        compose.onAllNodesWithContentDescription("More actions")[2].performClick()
        compose.onNodeWithText("Make available offline").performClick()
        waitForText("Route saved successfully.")
        // localRoutes holds only route 3, the one just saved.
        assertEquals(listOf(3), library.localRoutes().map { it.id })
        // The done notice stays for a while once the list is loaded again: the main looper's clock
        // is moved on until the list is back.
        compose.waitUntil(10_000) {
            // Each pass moves the main looper's clock on by 500 ms and runs the tasks due by then.
            // This repeats until exactly one row shows the Saved locally icon.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            compose.onAllNodesWithContentDescription("Saved locally").fetchSemanticsNodes().size == 1
        }

        // On device lists only the saved copy, so Farm shows South pond and not North field.
        compose.onNodeWithText("On device").performClick()
        openProject("Farm")
        waitForText("South pond")
        compose.onNodeWithText("North field").assertDoesNotExist()

        // The only row's menu, at index 0, deletes the copy. With no local routes left, the panel
        // shows "No projects found".
        compose.onAllNodesWithContentDescription("More actions")[0].performClick()
        compose.onNodeWithText("Delete local version").performClick()
        waitForText("No projects found")
        assertTrue(library.localRoutes().isEmpty())
    }

    @Test
    fun theRouteListFollowsTheSelectedProject() {
        // The project is plain Compose state. Setting it inside runOnIdle switches the panel from
        // Farm's routes to Hills' Ridge.
        val project = mutableStateOf<Mission?>(Mission("Farm"))
        compose.setContent {
            // The Event is remembered, so it stays the same object across recompositions.
            KoinContext { UgcsCompanionTheme { RouteListPanel(project, Source.Ucs, {}, remember { Event() }) } }
        }
        waitForText("South pond")
        compose.runOnIdle { project.value = Mission("Hills") }
        waitForText("Ridge")
    }

    @Test
    fun searchIsCaseInsensitiveAndListsTheNewestFirst() {
        showLibrary()
        openProject("Farm")
        waitForText("South pond")

        // "NORTH" keeps North field and Northeast strip but drops South pond, which shows that
        // matching ignores case.
        compose.onNode(hasSetTextAction()).performTextReplacement("NORTH")
        compose.onNodeWithText("South pond").assertDoesNotExist()
        // A smaller top means higher on screen: Northeast strip (April) must come above North
        // field (March).
        val northeast = compose.onNodeWithText("Northeast strip").fetchSemanticsNode().boundsInRoot.top
        val north = compose.onNodeWithText("North field").fetchSemanticsNode().boundsInRoot.top
        assertTrue(northeast < north)

        // No Farm route contains "pasture", so the empty-list text appears.
        compose.onNode(hasSetTextAction()).performTextReplacement("pasture")
        compose.onNodeWithText("No routes found").assertExists()
    }

    @Test
    fun anOpenedRouteUploadsFromTheChosenWaypointAndOneForAnotherPlatformIsRefused() = runBlocking {
        // FakeExecutor records its calls and exposes the uploadingState read below.
        val executor = FakeExecutor()
        val dao = MemoryStateDao()
        // The controller is linked before use and closed in finally. Its serial SN1 keys the
        // values written to the dao.
        val flightController = TestFlightController(executor, FakeAutopilot(), AircraftState("SN1", dao)).also { it.link() }
        try {
            // Server routes keyed by id. getValue fails if an expected id is missing.
            val routes = library.remoteRoutes().associateBy { it.id }

            // Route 4 is opened first, and upload then refers to it only by id through
            // RouteLibUploadArgs(4).
            library.open(library.fetch(Source.Ucs, routes.getValue(4)), Source.Ucs)
            // runCatching turns the refusal into its exception. The message names the route, the
            // route's platform and the aircraft's platform. The empty executor.calls shows nothing
            // was sent on.
            val refusal = runCatching { library.upload(RouteLibUploadArgs(4), 0.0, flightController) }.exceptionOrNull()
            assertEquals(
                "The route 'Ridge' is prepared for the 'DjiMatrice30', and can’t be uploaded to the 'DjiMatrice350RTK'.",
                refusal?.message
            )
            assertTrue(executor.calls.isEmpty())

            val opened = library.open(library.fetch(Source.Ucs, routes.getValue(1)), Source.Ucs)
            // Waypoint index 2 (the third) sits at 110 m over ground at 50 m, so 60 m above
            // ground.
            assertEquals(60.0, opened.altitudeAboveGround(2)!!, 1e-9)
            // StartOption.Waypoint with 1 starts from the second waypoint, so the path holds the
            // second and third moves, hence drop(1) below. Adding 1.5 to the 50 m ground gives the
            // stored 51.5.
            library.upload(RouteLibUploadArgs(1, StartOption.Waypoint, 1), 1.5, flightController)
            val mission = (executor.uploadingState.value as MissionUploadingState.Uploaded).mission
            val moves = opened.route.missionActions.filterIsInstance<MissionAction.Move>()
            assertEquals(moves.drop(1).map { it.location.lat }, mission.path.locations.map { it.lat })
            // The takeoff point is the ground under it (known near the route) plus the correction.
            assertEquals("51.5", dao.values["SN1" to "altitude_origin"])
        } finally {
            // Closed even when an assertion fails.
            flightController.close()
        }
    }
}
