/*
 * Checks that the crash writer creates the missing crash-log directory and writes exactly one file
 * holding the throwable's stack trace.
 */
package com.dalrevo.companion.utils

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ExceptionWriterTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun crashIsWrittenIntoTheCrashLogDirectory() {
        val crashLogs = File(folder.root, "logs/crash_logs")

        ExceptionWriter().saveStackTraceToSd(crashLogs, IllegalStateException("boom"))

        val files = crashLogs.listFiles()!!
        assertEquals(1, files.size)
        // The first stack-trace line is the exception's class name and message, in the form
        // Throwable.toString gives.
        assertTrue(files[0].readText().contains("java.lang.IllegalStateException: boom"))
    }
}
