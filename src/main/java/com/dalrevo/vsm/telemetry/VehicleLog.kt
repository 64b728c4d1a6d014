package com.dalrevo.vsm.telemetry

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.slf4j.LoggerFactory

/**
 * The log of a vehicle as the ground station shows it: operator-facing messages about what the
 * vehicle and this application did.
 */
class VehicleLog {

    enum class Level { Info, Warning, Error }

    /**
     * Who the message is about: this application (VSM) or the vehicle itself.
     */
    enum class Source { Vsm, Vehicle }

    data class Entry(val level: Level, val message: String, val source: Source, val timeMillis: Long)

    private val mutableEntries = MutableSharedFlow<Entry>(
        replay = 32,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * The recent entries and then every new one.
     */
    val entries: SharedFlow<Entry> = mutableEntries.asSharedFlow()

    fun i(message: String, source: Source, writeToAppLog: Boolean = true) = add(Level.Info, message, source, writeToAppLog)

    fun w(message: String, source: Source, writeToAppLog: Boolean = true) = add(Level.Warning, message, source, writeToAppLog)

    fun e(message: String, source: Source, writeToAppLog: Boolean = true) = add(Level.Error, message, source, writeToAppLog)

    private fun add(level: Level, message: String, source: Source, writeToAppLog: Boolean) {
        mutableEntries.tryEmit(Entry(level, message, source, System.currentTimeMillis()))
        if (writeToAppLog) {
            when (level) {
                Level.Info -> log.info("[{}] {}", source, message)
                Level.Warning -> log.warn("[{}] {}", source, message)
                Level.Error -> log.error("[{}] {}", source, message)
            }
        }
    }

    companion object {
        private val log = LoggerFactory.getLogger(VehicleLog::class.java)
    }
}
