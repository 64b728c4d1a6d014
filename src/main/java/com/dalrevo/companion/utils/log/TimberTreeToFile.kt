package com.dalrevo.companion.utils.log

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.Writer
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * A Timber tree that appends every line of [logLevel] priority or above (android.util.Log
 * priorities: 2 verbose, 3 debug, 4 info...) to one log file, writing on a thread of its own.
 */
class TimberTreeToFile private constructor(
    private val logFile: File,
    private val logLevel: Int,
) : Timber.Tree() {

    val logFileName: String
        get() = logFile.name

    private val loggingThread: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "TimberTreeToFile").apply { isDaemon = true }
    }

    /** Touched on the logging thread only; null until the file is open and after a failure. */
    private var writer: Writer? = null

    override fun isLoggable(tag: String?, priority: Int): Boolean = priority >= logLevel

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Timber has already appended the stack trace of t to the message.
        val line = "${LocalDateTime.now().format(TIME_FORMAT)} ${PRIORITY_LETTERS.getOrElse(priority) { '?' }}/" +
            "${tag ?: "-"} [${Thread.currentThread().name}]: $message\n"
        execute {
            writer?.run {
                write(line)
                flush()
            }
        }
    }

    /**
     * Writes what is queued, closes the file and ends the logging thread; later lines are dropped.
     */
    fun stopLoggingThread() {
        execute {
            writer?.close()
            writer = null
        }
        loggingThread.shutdown()
        loggingThread.awaitTermination(STOP_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    }

    private fun open(onInitializationSuccess: (File) -> Unit) = execute {
        try {
            logFile.parentFile?.mkdirs()
            writer = FileOutputStream(logFile, true).bufferedWriter()
            onInitializationSuccess(logFile)
        } catch (e: IOException) {
            Log.e(TAG, "Cannot open the log file $logFile.", e)
        }
    }

    private fun execute(task: () -> Unit) {
        try {
            loggingThread.execute(task)
        } catch (e: RejectedExecutionException) {
            // The logging thread is stopped.
        }
    }

    companion object {
        private const val TAG = "TimberTreeToFile"
        private const val STOP_TIMEOUT_SECONDS = 5L
        private val PRIORITY_LETTERS = mapOf(2 to 'V', 3 to 'D', 4 to 'I', 5 to 'W', 6 to 'E', 7 to 'A')
        private val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
        private val FILE_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")

        /**
         * A tree writing to a new file <package>_<time>.log in [baseLogDirectory]; the file is
         * opened on the logging thread, which then calls [onInitializationSuccess] with it.
         */
        fun create(
            context: Context,
            baseLogDirectory: File,
            logLevel: Int,
            onInitializationSuccess: (File) -> Unit,
        ): TimberTreeToFile {
            val fileName = "${context.packageName}_${LocalDateTime.now().format(FILE_TIME_FORMAT)}.log"
            return TimberTreeToFile(File(baseLogDirectory, fileName), logLevel)
                .also { it.open(onInitializationSuccess) }
        }
    }
}
