package com.dalrevo.companion

import android.content.Intent
import android.os.Looper
import com.dalrevo.companion.discovery.AdvertisementService
import com.dalrevo.companion.discovery.ConnectionManager
import com.dalrevo.companion.discovery.UcsDiscoveringService
import com.dalrevo.companion.facade.dji.modern.vehicle.DjiRcLink
import com.dalrevo.companion.service.TelemetryTransmitter
import com.dalrevo.companion.ui.screen.main.MainActivity
import com.dalrevo.companion.ui.screen.splash.SplashActivity
import com.dalrevo.facade.vehicle.Aircraft
import androidx.compose.runtime.CompositionLocal
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.rules.ExternalResource
import org.koin.compose.LocalKoinApplication
import org.koin.compose.LocalKoinScope
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ucs.vsm.sdk.UcsFacade

/**
 * Compose's test rule for the started app's screens. Their effects run on the main thread, as on a
 * device: by default the rule runs them on whichever thread resumes them, and a state that the
 * aircraft's background work sets would then be written from that thread and its change could be
 * lost to the screen.
 */
@OptIn(ExperimentalTestApi::class)
fun createAppComposeRule(): ComposeTestRule = createEmptyComposeRule(Dispatchers.Main)

/** Turns the main looper until [condition] holds (at most 20 s). */
fun awaitOnMainLooper(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out." }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * Starts the app as the launcher does (SplashActivity, then the screen it opens), with the drone
 * SDK stand-in connecting its aircraft. After each test it stops Koin and the RC link, and lets the
 * next start initialize the drone SDK again, as a new process would.
 */
class AppStart : ExternalResource() {

    private val activities = mutableListOf<ActivityController<*>>()
    private var closeLinks: () -> Unit = {}

    /** Runs the launcher until it opens the next screen; returns the intent it started. */
    fun runSplash(): Intent {
        forgetComposeKoin()
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val splash = shadowOf(controller.get())
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // The launcher finishes once it has opened the next screen, and goes as the system
            // would let it go.
            splash.nextStartedActivity?.let { controller.pause().stop().destroy(); return it }
            Thread.sleep(10)
        }
        error("The launcher opened no screen.")
    }

    /** Starts the app and opens the main screen that the launcher leads to. */
    fun startMain(): MainActivity {
        val next = runSplash()
        assertEquals(MainActivity::class.java.name, next.component?.className)
        return Robolectric.buildActivity(MainActivity::class.java, next).also { activities += it }.setup().get()
    }

    /**
     * Starts the service that [main] asked the system for: it finds the ground station and links
     * the app to it. The service and the links go after the test.
     */
    fun startTransmitter(main: MainActivity) {
        val transmitter = Robolectric.buildService(TelemetryTransmitter::class.java, shadowOf(main).nextStartedService).create()
        closeLinks = {
            transmitter.destroy()
            with(GlobalContext.get()) {
                listOf(get<ConnectionManager>(), get<AdvertisementService>(), get<UcsDiscoveringService>(), get<NetworkService>(), get<UcsFacade>())
                    .forEach { it.close() }
            }
        }
    }

    /** The aircraft of the started app, once it has connected. */
    fun aircraft(): Aircraft {
        await { Application.rcLink.rc.value?.aircraft?.value != null }
        return Application.rcLink.rc.value!!.aircraft.value!!
    }

    /** Lets the app's background work run for [millis] while the main looper turns. */
    fun run(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Turns the main looper until [condition] holds (at most 20 s). */
    fun await(condition: () -> Boolean) = awaitOnMainLooper(condition)

    override fun after() {
        // The app builds its aircraft in the background; one still being built as the link goes
        // would outlive it and act on the next test's aircraft.
        runCatching { aircraft() }
        closeLinks()
        // Destroyed while their Koin still runs: a screen left alive would recompose against a
        // stopped one.
        activities.forEach { it.pause().stop().destroy() }
        stopKoin()
        forgetComposeKoin()
        runCatching { Application.rcLink.onDestroy() }
        // The drone SDK takes one initialization per process (DjiRcLink.instance).
        DjiRcLink.instance = null
        // Compose's state changes wait on the main looper, and work left there goes with the test:
        // Compose would then wait for it in every later test of the process.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Koin's Compose helpers keep the Koin they first find (a process starts Koin once); after a
     * test's restart they must look again.
     */
    private fun forgetComposeKoin() {
        val holder = Class.forName("androidx.compose.runtime.LazyValueHolder").getConstructor(Function0::class.java)
        val default = CompositionLocal::class.java.getDeclaredField("defaultValueHolder").apply { isAccessible = true }
        default.set(LocalKoinApplication, holder.newInstance({ GlobalContext.get() }))
        default.set(LocalKoinScope, holder.newInstance({ GlobalContext.get().scopeRegistry.rootScope }))
    }
}
