/*
 * Checks the vehicle side of the onboard payload link against a fake OnboardMessageChannel. The
 * fake's incoming flow plays the payload's frames, and its send method records outgoing frames in
 * sent. One test uploads a 250-byte route through SkyhubPayloadController and rebuilds it from the
 * recorded ROUTE messages. The other emits two frames into the channel, collects them from
 * channel.messages, and expects both in the trace file of a SkyhubLogsService opened on a
 * temporary directory, with only the text in a .log file.
 */
package com.dalrevo.facade.vehicle

import com.dalrevo.facade.SkyhubLogsService
import com.dalrevo.facade.vehicle.skyhub.SkyhubPayloadController
import com.dalrevo.skyhub.OnboardMessageChannel
import com.dalrevo.skyhub.protocol.onboard.OnboardMessage
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.DataInputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

class SkyhubTest {

    /** The payload's side of the channel: frames it sends ([incoming]) and frames it got ([sent]). */
    private val incoming = MutableSharedFlow<ByteArray>()
    private val sent = CopyOnWriteArrayList<ByteArray>()
    private val channel = object : OnboardMessageChannel(incoming) {
        override val packageMaxSizeBytes = 100
        override suspend fun send(data: ByteArray) { sent += data }
    }

    /**
     * Starts as a no-op and is replaced only by a test that opens a logs service. tearDown then
     * closes that service even when an assertion has already failed.
     */
    private var close: () -> Unit = {}

    @After
    fun tearDown() = close()

    @Test
    fun aRouteTravelsInPartsThatFitTheChannel() = runBlocking {
        val route = ByteArray(250) { it.toByte() }
        SkyhubPayloadController(channel).upload(route)

        val messages = sent.map { OnboardMessage.parseMessage(it) }
        assertTrue(sent.all { it.size <= 100 })
        assertTrue(messages.all { it.id == OnboardMessage.ROUTE })
        // Each part tells its index and the count of parts.
        assertEquals(listOf(0 to 3, 1 to 3, 2 to 3), messages.map { ByteBuffer.wrap(it.payload).let { p -> p.short.toInt() to p.short.toInt() } })
        assertArrayEquals(route, messages.fold(ByteArray(0)) { whole, part -> whole + part.payload.copyOfRange(4, part.payload.size) })
    }

    @Test
    fun theLogsServiceRecordsWhatThePayloadSendsAndKeepsItsTextLines() = runBlocking {
        val directory = Files.createTempDirectory("skyhub-logs").toFile()
        val logs = SkyhubLogsService(directory)
        close = { logs.close() }
        // The first frame is built by hand as the DATA id byte, a byte 3 and the text bytes. Only
        // its text is expected to reach the .log file.
        val frames = listOf(byteArrayOf(OnboardMessage.DATA.toByte(), 3) + "Altimeter ready".toByteArray(), skyhubStatus(1, 1, 0))

        // Collection has to start before emitting, because a MutableSharedFlow without replay
        // drops values that no subscriber is waiting for. The next line waits until the
        // subscription exists.
        val read = async { channel.messages.take(2).toList() }
        withTimeout(2000) { incoming.subscriptionCount.first { it > 0 } }
        frames.forEach { incoming.emit(it) }
        assertEquals(2, read.await().size)

        // The trace holds each frame as its length and its bytes, the form the simulator replays.
        DataInputStream(File(directory, SkyhubLogsService.TRACE_FILE_NAME).inputStream()).use { trace ->
            frames.forEach { assertArrayEquals(it, ByteArray(trace.readInt()).also(trace::readFully)) }
            assertEquals(-1, trace.read())
        }
        // single fails the test unless exactly one file ends in .log.
        val lines = directory.listFiles()!!.single { it.name.endsWith(".log") }.readLines()
        assertEquals(listOf("Altimeter ready"), lines)
    }
}
