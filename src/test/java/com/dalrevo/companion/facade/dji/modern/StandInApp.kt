package com.dalrevo.companion.facade.dji.modern

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.dalrevo.companion.facade.dji.modern.vehicle.DjiRcLink
import com.dalrevo.facade.IntegrationServiceProvider
import com.dalrevo.facade.settings.AppSettings
import com.dalrevo.facade.settings.Environment
import com.dalrevo.facade.vehicle.Aircraft
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.listenAircraft
import com.dalrevo.facade.vehicle.route.RouteMappingService
import com.dalrevo.persist_state.database.AppDatabase
import com.dalrevo.persist_state.persistStateModule
import dji.sdk.keyvalue.key.DJIKeyInfo
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.v5.manager.KeyManager
import java.nio.file.Files
import java.util.ServiceLoader
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.rules.ExternalResource
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/**
 * The app's DJI integration as the application starts it, for one test: the integration service
 * that ServiceLoader finds, Koin with its module, the kept aircraft state and the environment, and
 * the RC link the service creates (registration connects the stand-in aircraft afresh). After the
 * test it destroys the link, stops Koin and lets the next test initialize the drone SDK again, as
 * a new process would.
 */
class StandInApp : ExternalResource() {
    val app: Application = ApplicationProvider.getApplicationContext()
    private val service = ServiceLoader.load(IntegrationServiceProvider::class.java).single().create()
        .also { it.initialize(app) }

    private val link = lazy {
        val dir = Files.createTempDirectory("dji").toFile()
        startKoin {
            modules(
                service.koinModule,
                persistStateModule(Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()),
                module {
                    single { Environment(dir, dir) }
                    single { RouteMappingService() }
                }
            )
        }
        // The flight controller connects last, when the rest of the aircraft's state is set.
        val connection = KeyTools.createKey(FlightControllerKey.KeyConnection)
        KeyManager.getInstance().listen(connection, this) { _, connected -> if (connected == true) connecting() }
        try {
            runBlocking { service.createRcLink(app, AppSettings("test", null), emptyList()) }
        } finally {
            KeyManager.getInstance().cancelListen(connection, this)
        }
    }
    val rcLink: RcLink by link

    private var connecting: () -> Unit = {}

    /** The aircraft connects with the state that [change] gives it, before the app hears of it. */
    fun connectWith(change: () -> Unit) {
        connecting = change
    }

    fun aircraft(): Aircraft = await(rcLink.listenAircraft().filterNotNull())

    fun <T> await(flow: Flow<T>, matches: (T) -> Boolean = { true }): T =
        runBlocking { withTimeout(10.seconds) { flow.first(matches) } }

    /** The connected aircraft reports [value] for [info]. */
    fun <T> report(info: DJIKeyInfo<T>, value: T, index: Int = 0) {
        rcLink
        KeyManager.getInstance().setValue(KeyTools.createKey(info, index), value, null)
    }

    override fun after() {
        if (link.isInitialized()) {
            // The app builds its aircraft in the background; one still being built as the link
            // goes would outlive it and act on the next test's aircraft.
            runCatching { aircraft() }
            link.value.onDestroy()
        }
        stopKoin()
        // The drone SDK takes one initialization per process (DjiRcLink.instance).
        DjiRcLink.instance = null
    }
}
