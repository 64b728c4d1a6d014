package com.dalrevo.companion.utils

import android.util.Log
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Saves the stack trace of an uncaught exception as a file of its own.
 */
class ExceptionWriter {

    /**
     * Writes crash_<time>.txt into [directory] (created when missing) and returns it, or null when
     * it could not be written; it never throws, as it runs inside the uncaught-exception handler.
     */
    fun saveStackTraceToSd(directory: File, ex: Throwable): File? {
        val now = Date()
        val file = File(directory, "crash_${SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US).format(now)}.txt")
        return try {
            directory.mkdirs()
            file.printWriter().use { writer ->
                writer.println("Crash at ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(now)}")
                ex.printStackTrace(writer)
            }
            file
        } catch (e: IOException) {
            Log.e("ExceptionWriter", "Cannot save the crash report to $file.", e)
            null
        }
    }
}
