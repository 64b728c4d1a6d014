package com.dalrevo.companion.facade.dji.modern

import dji.v5.manager.interfaces.IKeyManager
import dji.v5.manager.interfaces.IVirtualStickManager
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Msdk5TelemetryLoggerTest {

    /** A manager of type [T] that tells [called] each method name and does nothing else. */
    private inline fun <reified T> manager(crossinline called: (String) -> Unit = {}): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
            called(method.name)
            null
        } as T

    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out." }
            Thread.sleep(10)
        }
    }

    @Test
    fun loggingStartsAgainAfterAStop() {
        val listening = AtomicInteger()
        val keys = manager<IKeyManager> {
            when (it) {
                "listen" -> listening.incrementAndGet()
                "cancelListen" -> listening.decrementAndGet()
            }
        }
        val logger = Msdk5TelemetryLogger(keys, manager<IVirtualStickManager>())
        logger.start()
        await { listening.get() > 0 }
        logger.stop()
        await { listening.get() == 0 }
        // The activity starts logging again when it is created anew.
        logger.start()
        await { listening.get() > 0 }
        logger.stop()
    }
}
