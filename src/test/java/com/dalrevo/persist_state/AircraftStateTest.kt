/*
 * Uses an in-memory Room database to check per-aircraft state kept by StateManager. The test
 * registers an aircraft with serial SN1 and writes and reads an altitude origin location through
 * its state. It confirms that serial SN2 on the same DAO reads nothing. It then emits Armed and
 * Disarmed on the aircraft's arm-state flow and polls until the stored arm time appears and then
 * goes null.
 */
package com.dalrevo.persist_state

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.dalrevo.facade.vehicle.route.readAltitudeOriginLocation
import com.dalrevo.facade.vehicle.route.writeAltitudeOriginLocation
import com.dalrevo.persist_state.database.AppDatabase
import com.dalrevo.vsm.telemetry.known.LatLon
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AircraftStateTest {

    @Test
    fun keepsTheAltitudeOriginAndArmTimePerAircraft() = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
            .allowMainThreadQueries().build()
        val manager = StateManager(db.aircraftStateDao())
        // replay = 1 keeps the latest arm state, so the manager still gets it if its collector
        // subscribes after the emit.
        val armState = MutableSharedFlow<ArmState>(replay = 1)
        val state = manager.registerAircraft(object : StatefulAircraft {
            override val serialNumber = "SN1"
            override val armState = armState
        })

        state.writeAltitudeOriginLocation("altitude_origin_location", LatLon(0.99, 0.42))
        assertEquals(LatLon(0.99, 0.42), state.readAltitudeOriginLocation("altitude_origin_location"))
        // A fresh AircraftState for another serial on the same DAO sees null, so stored values are
        // keyed by serial number.
        assertNull(AircraftState("SN2", db.aircraftStateDao()).readAltitudeOriginLocation("altitude_origin_location"))

        armState.emit(ArmState.Armed(1000))
        // The manager writes the arm time on its own, so the test polls every 10 ms until the 1000
        // from Armed(1000) reads back as the string "1000".
        withTimeout(2000) { while (state.read(StateManager.ARM_TIME_KEY) != "1000") Thread.sleep(10) }
        armState.emit(ArmState.Disarmed)
        withTimeout(2000) { while (state.read(StateManager.ARM_TIME_KEY) != null) Thread.sleep(10) }

        // The manager is closed before the database it writes to.
        manager.close()
        db.close()
    }
}
