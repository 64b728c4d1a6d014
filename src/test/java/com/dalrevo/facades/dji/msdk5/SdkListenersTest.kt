/*
 * Checks that flows built over SDK manager listeners survive the SDK passing null. manager builds
 * a reflective Proxy of a manager interface that hands the first argument of any method whose name
 * starts with add to a callback. It returns null from every call. The tests capture the listener
 * that way and then call it by hand, as the SDK would. Each flow is read with first() inside async
 * on Dispatchers.Unconfined.
 */
package com.dalrevo.facades.dji.msdk5

import dji.v5.manager.aircraft.perception.data.ObstacleAvoidanceType
import dji.v5.manager.aircraft.perception.data.PerceptionInfo
import dji.v5.manager.aircraft.perception.listener.PerceptionInformationListener
import dji.v5.manager.aircraft.waypoint3.WaylineExecutingInfoListener
import dji.v5.manager.interfaces.IPerceptionManager
import dji.v5.manager.interfaces.IWaypointMissionManager
import java.lang.reflect.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The SDK may call its listeners with null; the flows over them go on. */
@RunWith(RobolectricTestRunner::class)
class SdkListenersTest {

    /** A manager that hands each added listener to [added] and does nothing else. */
    private inline fun <reified T> manager(crossinline added: (Any) -> Unit): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            if (method.name.startsWith("add")) added(args[0])
            // Returning null suits methods that return void or an object. A method returning a
            // primitive would throw a NullPointerException when called through this proxy.
            null
        } as T

    @Test
    fun aNullInterruptReasonIsPassedOnAsAnInterruption(): Unit = runBlocking {
        lateinit var listener: WaylineExecutingInfoListener
        val events = manager<IWaypointMissionManager> { listener = it as WaylineExecutingInfoListener }
        // Dispatchers.Unconfined runs the async body at once up to its first suspension. So the
        // flow has already added its listener, and the lateinit listener is set, before the next
        // line calls it. Otherwise that call would throw UninitializedPropertyAccessException.
        val event = async(Dispatchers.Unconfined) { events.listenExecutionEvents().first() }
        listener.onWaylineExecutingInterruptReasonUpdate(null)
        // The cast fails the test if the null reason yields any event other than
        // MissionInterrupted.
        assertNull((event.await() as MissionExecutionEvent.MissionInterrupted).error)
    }

    @Test
    fun aNullPerceptionUpdateIsSkipped(): Unit = runBlocking {
        lateinit var listener: PerceptionInformationListener
        val perception = manager<IPerceptionManager> { listener = it as PerceptionInformationListener }
        val update = async(Dispatchers.Unconfined) { perception.listenPerceptionInformation().first() }
        val info = PerceptionInfo(ObstacleAvoidanceType.BRAKE, BooleanArray(3), DoubleArray(3), DoubleArray(3))
        // The null update comes first, so first() may only complete with the later info.
        // assertSame then requires that very instance, not a copy.
        listener.onUpdate(null)
        listener.onUpdate(info)
        assertSame(info, update.await())
    }
}
