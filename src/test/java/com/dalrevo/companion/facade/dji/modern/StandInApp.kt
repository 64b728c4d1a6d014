package com.dalrevo.companion.facade.dji.modern

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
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
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * The app's DJI integration as the application starts it, once per test JVM (the SDK stand-in and
 * its aircraft live as long as the JVM): the integration service that ServiceLoader finds, Koin with
 * its module, the kept aircraft state and the environment, and the RC link the service creates.
 */
object StandInApp {
    val app: Application = ApplicationProvider.getApplicationContext()
    private val service = ServiceLoader.load(IntegrationServiceProvider::class.java).single().create()
        .also { it.initialize(app) }
    private val modules: List<Module> = Files.createTempDirectory("dji").toFile().let { dir ->
        listOf(
            service.koinModule,
            persistStateModule(Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()),
            module {
                single { Environment(dir, dir) }
                single { RouteMappingService() }
            }
        )
    }

    val rcLink: RcLink by lazy {
        koin()
        runBlocking { service.createRcLink(app, AppSettings("test", null), emptyList()) }
    }

    /** Starts Koin with the app's modules unless a running Koin has them. */
    fun koin() {
        if (GlobalContext.getOrNull() == null) startKoin { modules(modules) } else loadKoinModules(modules)
    }

    fun aircraft(): Aircraft = await(rcLink.listenAircraft().filterNotNull())

    fun <T> await(flow: Flow<T>, matches: (T) -> Boolean = { true }): T =
        runBlocking { withTimeout(10.seconds) { flow.first(matches) } }

    /** The aircraft reports [value] for [info]. */
    fun <T> report(info: DJIKeyInfo<T>, value: T, index: Int = 0) =
        KeyManager.getInstance().setValue(KeyTools.createKey(info, index), value, null)
}
