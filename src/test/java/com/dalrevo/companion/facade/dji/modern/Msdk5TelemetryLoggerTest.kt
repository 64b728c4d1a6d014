/*
 * Checks that Msdk5TelemetryLogger starts listening again after a stop. Both managers are JDK
 * proxies that do nothing and return null from every method. The key manager counts listen calls
 * up and cancelListen calls down, so the counter shows whether any listener is active. Each change
 * is awaited while the main looper turns, for up to 20 s.
 */
package com.dalrevo.companion.facade.dji.modern

import com.dalrevo.companion.awaitOnMainLooper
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
        // Start is seen once at least one listen call has arrived.
        awaitOnMainLooper { listening.get() > 0 }
        logger.stop()
        // Stop must cancel every listener that start added, bringing the count back to 0.
        awaitOnMainLooper { listening.get() == 0 }
        // The activity starts logging again when it is created anew.
        logger.start()
        awaitOnMainLooper { listening.get() > 0 }
        // The logger is stopped again, so no listener is left after the test.
        logger.stop()
    }
}
