/*
 * Flies DjiMissionTest's route through the executor chain the aircraft builds: DjiMissionExecutor
 * and a Skyhub executor behind a CompositeMissionExecutor, with a FakeAutopilot supplying state.
 * Koin provides the SDK's waypoint and key managers, and setUp initializes and registers the SDK
 * before any executor exists. The test uploads, checks the refusal to start while not ready, then
 * starts, pauses, resumes and lets the route finish, and afterwards flies again and cancels,
 * recording executor events throughout. Everything added to closing is closed in tearDown before
 * the database, Koin and the temp directory go.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.mission

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.dalrevo.companion.facade.dji.modern.vehicle.DjiMission
import com.dalrevo.companion.facade.dji.modern.vehicle.DjiMissionTest
import com.dalrevo.companion.facade.dji.modern.vehicle.DjiPayload
import com.dalrevo.facade.DjiPhrase
import com.dalrevo.facade.Phrase
import com.dalrevo.facade.route.Altitude
import com.dalrevo.facade.route.Location
import com.dalrevo.facade.route.adapter.BuilderAdapters
import com.dalrevo.facade.spatial.ReferenceSystem
import com.dalrevo.facade.vehicle.FakeAutopilot
import com.dalrevo.facade.vehicle.AutopilotState
import com.dalrevo.facade.vehicle.route.CompositeMissionExecutor
import com.dalrevo.facade.vehicle.route.ExecutorEvent
import com.dalrevo.facade.vehicle.route.MissionExecutionState
import com.dalrevo.facade.vehicle.route.MissionIdentifier
import com.dalrevo.facade.vehicle.route.MissionUploadingState
import com.dalrevo.facade.vehicle.skyhub.Skyhub
import com.dalrevo.persist_state.ArmState
import com.dalrevo.persist_state.StateManager
import com.dalrevo.persist_state.StatefulAircraft
import com.dalrevo.persist_state.database.AppDatabase
import com.dalrevo.skyhub.OnboardMessageChannel
import com.dalrevo.skyhub.SkyhubChannelDiscoverer

import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.v5.common.error.IDJIError
import dji.v5.common.register.DJISDKInitEvent
import dji.v5.manager.KeyManager
import dji.v5.manager.SDKManager
import dji.v5.manager.aircraft.waypoint3.WaypointMissionManager
import dji.v5.manager.interfaces.IKeyManager
import dji.v5.manager.interfaces.IWaypointMissionManager
import dji.v5.manager.interfaces.SDKManagerCallback

import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner

import ucs.vsm.sdk.model.VehiclePlatform

@RunWith(RobolectricTestRunner::class)
class DjiMissionExecutorTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Main-thread queries are allowed because the test body runs in runBlocking on the test
     * thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    private val dir: File = Files.createTempDirectory("dji-missions").toFile()
    /**
     * Closed in the order they were added, before the database they may still use.
     */
    private val closing = mutableListOf<AutoCloseable>()

    /** The aircraft's autopilot, whose wiring is not part of this chain: only its state is read. */
    private val autopilot = FakeAutopilot().apply { state.value = AutopilotState.StandingBy(isReadyToTakeoff = false) }

    @Before
    fun setUp() {
        startKoin {
            modules(module {
                single<IWaypointMissionManager> { WaypointMissionManager.getInstance() }
                single<IKeyManager> { KeyManager.getInstance() }
                single { MissionIdentifier() }
            })
        }
        SDKManager.getInstance().init(context, object : SDKManagerCallback {
            override fun onRegisterSuccess() = Unit
            override fun onRegisterFailure(error: IDJIError) = Unit
            override fun onProductDisconnect(productId: Int) = Unit
            override fun onProductConnect(productId: Int) = Unit
            override fun onProductChanged(productId: Int) = Unit
            override fun onInitProcess(event: DJISDKInitEvent, totalProcess: Int) = Unit
            override fun onDatabaseDownloadProgress(current: Long, total: Long) = Unit
        })
        SDKManager.getInstance().registerApp()
    }

    @After
    fun tearDown() {
        closing.forEach { it.close() }
        db.close()
        stopKoin()
        dir.deleteRecursively()
    }

    /**
     * Waits up to 10 s for a matching value, otherwise fails with the state's current value in the
     * message.
     */
    private suspend fun <T> StateFlow<T>.await(predicate: (T) -> Boolean): T =
        withTimeoutOrNull(10_000) { first(predicate) } ?: error("Still $value")

    /**
     * Polls every 20 ms until the list holds count events, otherwise fails listing the events so
     * far.
     */
    private suspend fun List<ExecutorEvent>.await(count: Int) =
        withTimeoutOrNull(10_000) { while (size < count) delay(20) } ?: error("Events: $this")

    @Test
    fun groundStationRouteFliesOnTheAircraft() = runBlocking {
        val state = StateManager(db.aircraftStateDao()).registerAircraft(object : StatefulAircraft {
            override val serialNumber = "STANDIN-FC-0001"
            override val armState: Flow<ArmState> = emptyFlow()
        })
        // The executors as the aircraft joins them: its own, and the Skyhub's behind the composite
        val aircraft = DjiMissionExecutor.create(1, autopilot, state).also { closing += it }
        val skyhub = Skyhub(object : SkyhubChannelDiscoverer {
            // Discovery always throws, so the Skyhub executor never gets a channel and the route
            // goes to the aircraft's executor.
            override suspend fun discover(): OnboardMessageChannel = error("No Skyhub on this aircraft.")
        }, state, File(dir, "skyhub")).also { closing += it }
        val executor = CompositeMissionExecutor(autopilot, aircraft, skyhub.missionExecutor).also { closing += it }
        val events = CopyOnWriteArrayList<ExecutorEvent>()
        // Cancelling the scope is added to closing so the collector stops in tearDown.
        val scope = CoroutineScope(Dispatchers.Unconfined).also { closing += AutoCloseable { it.cancel() } }
        // Starting undispatched subscribes to the events before launch returns, so the first
        // ExecutionStarted is not missed.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { executor.events.collect { events += it } }
        aircraft.executionState.await { it == MissionExecutionState.NotExecuting }
        executor.uploadingState.await { it == MissionUploadingState.NotUploaded }

        val mission = BuilderAdapters.toBuilder(
            DjiMissionTest.route(),
            null,
            { DjiMission.newBuilder(dir, VehiclePlatform.DjiMatrice350RTK) },
            { DjiPayload.of(it) }
        ).build<DjiMission>()
        // The takeoff point sits at ORIGIN in WGS84.
        val takeoff = Location.fromDegrees(46.775536, 8.344837, Altitude(DjiMissionTest.ORIGIN, ReferenceSystem.WGS84))
        val result = executor.upload(mission, takeoff)
        assertEquals(42, result.routeId)
        assertEquals(Phrase.RouteUploadedToFlightController.localized, result.status)
        assertEquals(MissionUploadingState.Uploaded(mission), executor.uploadingState.await { it is MissionUploadingState.Uploaded })

        // The start is refused with DroneArmedOnGroundError while the autopilot is not ready to
        // take off.
        assertEquals(DjiPhrase.DroneArmedOnGroundError.localized, runCatching { executor.start() }.exceptionOrNull()?.message)
        autopilot.state.value = AutopilotState.StandingBy(isReadyToTakeoff = true)
        executor.start()
        val flying = executor.executionState.await { it is MissionExecutionState.Executing.WaypointMission }
        assertEquals(42, (flying as MissionExecutionState.Executing.WaypointMission).missionId)
        // A direct upload to the aircraft's executor during flight is refused with
        // VehicleHasActiveRoute and leaves its uploaded mission in place.
        assertEquals(Phrase.VehicleHasActiveRoute.localized, runCatching { aircraft.upload(mission, takeoff) }.exceptionOrNull()?.message)
        assertEquals(MissionUploadingState.Uploaded(mission), aircraft.uploadingState.value)

        executor.pause()
        assertEquals(42, (executor.executionState.await { it is MissionExecutionState.Paused } as MissionExecutionState.Paused).missionId)
        executor.resume()
        executor.executionState.await { it is MissionExecutionState.Executing.WaypointMission }

        // The stand-in flies the waypoints it read from the pushed KMZ, to the landing point
        events.await(2)
        val location = KeyManager.getInstance().getValue(KeyTools.createKey(FlightControllerKey.KeyAircraftLocation3D))
        val (lat, lon, altitude) = DjiMissionTest.MOVES.last()
        assertEquals(lat, location.latitude, 1e-9)
        assertEquals(lon, location.longitude, 1e-9)
        assertEquals(altitude - DjiMissionTest.ORIGIN, location.altitude, 1e-9)
        // A finished route is cleared from both executors
        executor.uploadingState.await { it == MissionUploadingState.NotUploaded }

        executor.upload(mission, takeoff)
        executor.start()
        executor.executionState.await { it is MissionExecutionState.Executing.WaypointMission }
        // The third event is the second route's start, so the cancel comes while it is flying.
        events.await(3)
        executor.cancel()
        events.await(4)
        // The complete event order across both flights.
        assertEquals(
            listOf(
                ExecutorEvent.ExecutionStarted::class, ExecutorEvent.ExecutionCompleted::class,
                ExecutorEvent.ExecutionStarted::class, ExecutorEvent.ExecutionCanceled::class
            ),
            events.map { it::class }
        )
    }
}
