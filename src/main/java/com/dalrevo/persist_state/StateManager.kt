package com.dalrevo.persist_state

import com.dalrevo.persist_state.database.AircraftStateDao
import com.dalrevo.persist_state.database.AircraftStateEntry
import com.dalrevo.persist_state.database.AppDatabase
import com.sph.kotlin.logErrors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.koin.core.module.Module
import org.koin.dsl.module
import java.util.concurrent.ConcurrentHashMap

/**
 * Whether the aircraft's motors are armed, and since when.
 */
sealed class ArmState {
    data class Armed(val armTimeInSeconds: Long) : ArmState()
    data object Disarmed : ArmState()
}

/**
 * An aircraft whose state is kept across application runs.
 */
interface StatefulAircraft {
    val serialNumber: String
    val armState: Flow<ArmState>
}

/**
 * The kept state of one aircraft: text values by key. Reads and writes go to the database, so
 * they are made off the main thread.
 */
class AircraftState(
    val serialNumber: String,
    private val dao: AircraftStateDao
) {
    fun read(key: String): String? = dao.read(serialNumber, key)

    fun write(key: String, value: String) = dao.write(AircraftStateEntry(serialNumber, key, value))

    fun remove(key: String) = dao.remove(serialNumber, key)

    override fun toString(): String = "AircraftState($serialNumber)"
}

/**
 * Gives each connected aircraft its kept state and records its arming: the arm time while armed.
 */
class StateManager(private val dao: AircraftStateDao) : AutoCloseable {

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob() + logErrors())
    private val tracking = ConcurrentHashMap<String, Job>()

    fun registerAircraft(aircraft: StatefulAircraft): AircraftState {
        val state = AircraftState(aircraft.serialNumber, dao)
        tracking.put(aircraft.serialNumber, scope.launch {
            aircraft.armState.collect { armState ->
                when (armState) {
                    is ArmState.Armed -> state.write(ARM_TIME_KEY, armState.armTimeInSeconds.toString())
                    ArmState.Disarmed -> state.remove(ARM_TIME_KEY)
                }
            }
        })?.cancel()
        return state
    }

    fun unregisterDevice(state: AircraftState) {
        tracking.remove(state.serialNumber)?.cancel()
    }

    override fun close() {
        scope.cancel()
    }

    companion object {
        const val ARM_TIME_KEY = "arm_time"
    }
}

fun persistStateModule(db: AppDatabase): Module = module {
    single { db }
    single { db.aircraftStateDao() }
    single { StateManager(get()) }
}
