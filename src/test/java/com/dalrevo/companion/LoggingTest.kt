/*
 * Checks file logging as TimberTreeToFile does it: only lines at or above the level read from the
 * data store are written, and SLF4J loggers reach the same file. Each test starts a tree in a
 * temporary folder through startFileLogging, which waits for the tree's open callback. The test
 * then logs, and stopAndRead stops the logging thread before reading the file. The After hook
 * uproots every planted tree, so a tree left from one test does not take the next test's lines.
 */
package com.dalrevo.companion

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.dalrevo.companion.datastore.PreferencesConstants
import com.dalrevo.companion.ui.state.LogLevel
import com.dalrevo.companion.utils.log.TimberTreeToFile
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.slf4j.LoggerFactory
import timber.log.Timber

// File logging as Application.initializeTimber sets it up.
@RunWith(RobolectricTestRunner::class)
class LoggingTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun uproot() = Timber.uprootAll()

    /**
     * Blocks until the tree's callback has run initializeTimberFunction, so nothing is logged
     * before the file is open; the test fails if that takes over 5 s.
     */
    private fun startFileLogging(logLevel: Int): TimberTreeToFile {
        val opened = CountDownLatch(1)
        val tree = TimberTreeToFile.create(context, folder.root, logLevel) {
            initializeTimberFunction(it)
            opened.countDown()
        }
        Timber.plant(tree)
        assertTrue(opened.await(5, TimeUnit.SECONDS))
        return tree
    }

    private fun TimberTreeToFile.stopAndRead(): String {
        // The writing thread is stopped before the read, so the read does not race the lines still
        // being written.
        stopLoggingThread()
        return File(folder.root, logFileName).readText()
    }

    @Test
    fun storedLogLevelIsTheLowestPriorityWritten() = runBlocking {
        // With the preference removed, the loaded level falls back to INFO.
        context.dataStore.edit { it.remove(PreferencesConstants.logLevelPreference) }
        assertEquals(LogLevel.INFO.id, loadLogLevelId(context.dataStore))

        context.dataStore.edit { it[PreferencesConstants.logLevelPreference] = LogLevel.DEBUG.id }
        // DEBUG is stored, so Timber.v falls below it and is dropped, while Timber.d with tag
        // "Radio" is written as "D/Radio [...]: debug line".
        val tree = startFileLogging(loadLogLevelId(context.dataStore))
        Timber.v("verbose line")
        Timber.tag("Radio").d("debug line")

        val text = tree.stopAndRead()
        assertTrue(text, text.contains("D/Radio [") && text.contains("]: debug line"))
        assertFalse(text, text.contains("verbose line"))
    }

    @Test
    fun slf4jLinesReachTheLogFile() {
        val tree = startFileLogging(LogLevel.TRACE.id)
        // The "{}" placeholder takes 15 and the trailing exception is kept as the throwable; as
        // the assertions show, the tag is the last dot segment of the logger name, Battery.
        LoggerFactory.getLogger("com.dalrevo.Battery").warn("level {}%", 15, IllegalStateException("low"))

        val text = tree.stopAndRead()
        assertTrue(text, text.contains("W/Battery [") && text.contains("]: level 15%"))
        assertTrue(text, text.contains("java.lang.IllegalStateException: low"))
    }
}
