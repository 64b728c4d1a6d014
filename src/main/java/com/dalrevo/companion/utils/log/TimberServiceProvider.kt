/*
 * Routes slf4j logging into Timber: slf4j takes its logger factory from this provider, the factory
 * hands out one cached logger per name, and each logger turns a call into one Timber line. Every
 * level reports enabled, so filtering is left to the planted trees. Markers are ignored and the
 * MDC adapter keeps nothing.
 */
package com.dalrevo.companion.utils.log

import org.slf4j.ILoggerFactory
import org.slf4j.IMarkerFactory
import org.slf4j.Logger
import org.slf4j.Marker
import org.slf4j.event.Level
import org.slf4j.helpers.BasicMarkerFactory
import org.slf4j.helpers.LegacyAbstractLogger
import org.slf4j.helpers.MessageFormatter
import org.slf4j.helpers.NOPMDCAdapter
import org.slf4j.spi.MDCAdapter
import org.slf4j.spi.SLF4JServiceProvider
import timber.log.Timber
import java.util.concurrent.ConcurrentHashMap

/**
 * slf4j binding (META-INF/services) that hands every slf4j log call to Timber, so the code that
 * logs through slf4j ends up in the same log file; the trees decide what is written.
 */
class TimberServiceProvider : SLF4JServiceProvider {

    private val loggerFactory = TimberLoggerFactory()
    private val markerFactory = BasicMarkerFactory()
    private val mdcAdapter = NOPMDCAdapter()

    override fun getLoggerFactory(): ILoggerFactory = loggerFactory

    override fun getMarkerFactory(): IMarkerFactory = markerFactory

    override fun getMDCAdapter(): MDCAdapter = mdcAdapter

    /**
     * The slf4j API version this provider declares; slf4j checks it when it binds the provider.
     */
    override fun getRequestedApiVersion(): String = "2.0.99"

    override fun initialize() = Unit

    private class TimberLoggerFactory : ILoggerFactory {
        private val loggers = ConcurrentHashMap<String, Logger>()

        /**
         * getOrPut on a concurrent map keeps one logger per name even under races, though the
         * lambda may run and its logger be thrown away.
         */
        override fun getLogger(name: String): Logger = loggers.getOrPut(name) { TimberLogger(name) }
    }

    private class TimberLogger(loggerName: String) : LegacyAbstractLogger() {
        /**
         * The tag is the last dot segment, e.g. com.dalrevo.route.Uploader gives Uploader; a name
         * without dots is kept whole.
         */
        private val tag = loggerName.substringAfterLast('.')

        init {
            name = loggerName
        }

        /**
         * Every level is on, so each call reaches handleNormalizedLoggingCall and the trees decide
         * what is kept.
         */
        override fun isTraceEnabled(): Boolean = true
        override fun isDebugEnabled(): Boolean = true
        override fun isInfoEnabled(): Boolean = true
        override fun isWarnEnabled(): Boolean = true
        override fun isErrorEnabled(): Boolean = true

        override fun getFullyQualifiedCallerName(): String? = null

        override fun handleNormalizedLoggingCall(
            level: Level,
            marker: Marker?,
            messagePattern: String?,
            arguments: Array<out Any?>?,
            throwable: Throwable?,
        ) {
            // Fills the {} placeholders in order, e.g. "Got {} of {}" with 3 and 5 gives "Got 3 of
            // 5".
            val message = MessageFormatter.basicArrayFormat(messagePattern, arguments)
            Timber.tag(tag).log(level.toPriority(), throwable, message)
        }

        private fun Level.toPriority(): Int = when (this) {
            Level.TRACE -> android.util.Log.VERBOSE
            Level.DEBUG -> android.util.Log.DEBUG
            Level.INFO -> android.util.Log.INFO
            Level.WARN -> android.util.Log.WARN
            Level.ERROR -> android.util.Log.ERROR
        }
    }
}
