/*
 * Fakes a connected aircraft by starting three coroutines on the given scope as soon as an
 * instance is built. One replays length-prefixed records from a bundled asset into payloadManager,
 * and one pushes a fixed byte message into it every second. The third publishes remote controller,
 * product, flight controller and battery values through keyManager, then starts two child loops.
 * Those loops keep changing the internal position, velocity and battery fields. Nothing stops
 * these coroutines except cancelling the scope passed in.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle

import android.content.Context

import dji.sdk.keyvalue.key.BatteryKey
import dji.sdk.keyvalue.key.CameraKey
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.ProductKey
import dji.sdk.keyvalue.key.RemoteControllerKey
import dji.sdk.keyvalue.value.camera.CameraType
import dji.sdk.keyvalue.value.common.Attitude
import dji.sdk.keyvalue.value.common.LocationCoordinate2D
import dji.sdk.keyvalue.value.common.LocationCoordinate3D
import dji.sdk.keyvalue.value.common.Velocity3D
import dji.sdk.keyvalue.value.flightcontroller.FlightMode
import dji.sdk.keyvalue.value.flightcontroller.GPSSignalLevel
import dji.sdk.keyvalue.value.product.ProductType

import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Simulates an aircraft by publishing key values and replaying a bundled payload trace.
 */
class DjiKeyManagerSimulator(private val context: Context, coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())) {
    /**
     * Target of the key values set inside the third coroutine's apply block.
     */
    internal val keyManager = KeyManagerFacadeStub()
    /**
     * Both byte-emitting coroutines write into this same stub, so their messages interleave in
     * time order.
     */
    val payloadManager = PayloadManagerStub()

    /**
     * Position and velocity start here and are advanced in place by the motion loop every two
     * seconds; being internal, they can also be read or overwritten by same-module code while the
     * loop runs.
     */
    internal var altitude = 0.0
    internal var lat = 46.775536
    internal var lon = 8.344837
    internal var velocityX = 1.0
    internal var velocityY = 2.0
    internal var velocityZ = 3.0
    /**
     * Home starts equal to the initial position and is published once; the motion loop never
     * changes it.
     */
    private var homeLat = 46.775536
    private var homeLon = 8.344837
    internal var remainingPowerLevel = 100

    init {
        // Replays length-prefixed payload records from the trace asset
        coroutineScope.launch {
            // The first record is read two seconds after construction.
            delay(2_000)
            try {
                @Suppress("BlockingMethodInNonBlockingContext")
                context.assets.open("skyhub-trace-in.bin").use {
                    val input = DataInputStream(it)
                    // Reaching the end of the asset inside a read throws EOFException, which ends
                    // the replay.
                    do {
                        // DataInputStream reads the length as a four-byte big-endian int, e.g.
                        // header bytes 00 00 00 05 give a five-byte record.
                        val length = input.readInt()
                        // A zero length emits an empty array and then ends the loop.
                        val buffer = ByteArray(length)
                        // Blocks until the whole record is read, or throws EOFException if the
                        // asset ends mid-record.
                        input.readFully(buffer)
                        payloadManager.emitBytes(buffer)
                        delay(2_000)
                    } while (length > 0)
                }
            } catch (e: EOFException) {
                // The trace has been replayed to its end.
            } catch (e: IOException) {
                // EOFException is a subclass of IOException, so it must be caught first; other
                // read errors are logged and rethrown, which with the default SupervisorJob scope
                // ends only this coroutine.
                log.error("Error on reading skyhub trace file", e)
                throw RuntimeException(e)
            }
        }

        // Emits a fixed test message every second
        coroutineScope.launch {
            // Fourteen bytes, sent unchanged on every tick.
            val msg = byteArrayOf(
                0x04, 0x0a, 0x0d, 0x9a.toByte(), 0x15, 0x0f, 0x79, 0x01, 0x00, 0x00, 0x00, 0x02,
                0xf7.toByte(), 0xba.toByte(),
            )
            // Runs until the scope is cancelled; delay is the point where cancellation takes
            // effect.
            while (true) {
                payloadManager.emitBytes(msg)
                delay(1_000)
            }
        }

        // Publishes in stages: remote controller at about 2 s, then product, camera and flight
        // controller at 3 s, then GPS and home at 4 s, then starts the child loops.
        coroutineScope.launch {
            keyManager.apply {
                delay(2_000)

                RemoteControllerKey.KeySerialNumber.setValue("RC Simulator")
                RemoteControllerKey.KeyConnection.setValue(true)

                delay(1_000)

                ProductKey.KeyProductType.setValue(ProductType.M350_RTK)
                CameraKey.KeyCameraType.setValue(CameraType.M30T)

                FlightControllerKey.KeySerialNumber.setValue("Simulator")
                FlightControllerKey.KeyConnection.setValue(true)

                // Motors are reported off while flying is already true; the motion loop switches
                // them on at its first tick, about six seconds after construction.
                FlightControllerKey.KeyAreMotorsOn.setValue(false)
                @Suppress("DEPRECATION")
                FlightControllerKey.KeyIsSimulatorStarted.setValue(true)
                FlightControllerKey.KeyIsFlying.setValue(true)
                FlightControllerKey.KeyFlightMode.setValue(FlightMode.MANUAL)
                FlightControllerKey.KeyTakeoffLocationAltitude.setValue(1837.0)

                delay(1_000)

                FlightControllerKey.KeyGPSSatelliteCount.setValue(13)
                FlightControllerKey.KeyHomeLocation.setValue(LocationCoordinate2D(homeLat, homeLon))

                // Moves the aircraft and refreshes flight state periodically
                launch {
                    // Each tick adds 1e-5 degrees to latitude and longitude and 0.5 to altitude,
                    // so after three ticks altitude is 1.5 and velocityX is 1.15.
                    while (isActive) {
                        delay(2_000)
                        lat += 1e-5
                        lon += 1e-5
                        altitude += 0.5
                        velocityX += 0.05
                        velocityY += 0.05
                        velocityZ += 0.01
                        FlightControllerKey.KeyAircraftLocation3D.setValue(LocationCoordinate3D(lat, lon, altitude))
                        // Signal level, motors, flying state, attitude and heading never change
                        // but are republished every tick along with the moving values.
                        FlightControllerKey.KeyGPSSignalLevel.setValue(GPSSignalLevel.LEVEL_5)
                        FlightControllerKey.KeyAircraftVelocity.setValue(Velocity3D(velocityX, velocityY, velocityZ))
                        FlightControllerKey.KeyAreMotorsOn.setValue(true)
                        @Suppress("DEPRECATION")
                        FlightControllerKey.KeyIsSimulatorStarted.setValue(true)
                        FlightControllerKey.KeyIsFlying.setValue(true)
                        FlightControllerKey.KeyAircraftAttitude.setValue(Attitude(-10.0, 0.0, 46.0))
                        FlightControllerKey.KeyCompassHeading.setValue(30.0)
                    }
                }

                // Drains the battery by one percent every ten seconds
                launch {
                    // Publishes 100 first and decrements after each publish, so the last value
                    // sent is 1, about 990 seconds in, and the loop exits at 0 without sending it.
                    while (remainingPowerLevel > 0) {
                        BatteryKey.KeyChargeRemainingInPercent.setValue(remainingPowerLevel)

                        remainingPowerLevel--
                        delay(10_000)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Used to log trace read failures.
         */
        val log: Logger = LoggerFactory.getLogger(DjiKeyManagerSimulator::class.java)
    }
}
