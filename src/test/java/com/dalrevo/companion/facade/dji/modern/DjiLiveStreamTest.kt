/*
 * Starts, retunes and stops the live stream of the connected aircraft, then checks that a URL that
 * is not RTMP fails with a DJIError and leaves an error status. The status flow is awaited
 * wherever a value arrives later, and is read directly right after a stop or a failed start.
 */
package com.dalrevo.companion.facade.dji.modern

import com.dalrevo.facade.stream.LiveStream
import com.dalrevo.facade.stream.LiveStream.Status
import com.dalrevo.facades.dji.msdk5.DJIError
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DjiLiveStreamTest {

    @get:Rule
    val standIn = StandInApp()

    @Test
    fun theStreamReportsItsFiguresWhileLiveAndItsErrorOtherwise() {
        val stream = standIn.aircraft().liveStream
        runBlocking { stream.start(LiveStream.Configuration("rtmp://localhost/live/key")) }
        // A stream that has just gone live reports Metrics(30, 2.0, 0f, 0); the second figure is
        // the bitrate in Mbit/s, which the next step changes.
        assertEquals(LiveStream.Metrics(30, 2.0, 0f, 0), (standIn.await(stream.status) { it is Status.Live } as Status.Live).metrics)
        runBlocking { stream.setBitrate(LiveStream.Bitrate.Manual(4.5)) }
        // A manual bitrate of 4.5 shows up in the live metrics.
        standIn.await(stream.status) { it is Status.Live && it.metrics.bitrateMbps == 4.5 }
        runBlocking { stream.stop() }
        // stop sets Offline before it returns, so no wait is needed.
        assertEquals(Status.Offline, stream.status.value)

        assertThrows(DJIError::class.java) { runBlocking { stream.start(LiveStream.Configuration("http://localhost/live")) } }
        // The failed start leaves Error with the rejected URL in its message; the stop that
        // follows is also called after the error.
        assertEquals(Status.Error("No RTMP URL to stream to: http://localhost/live."), stream.status.value)
        runBlocking { stream.stop() }
    }
}
