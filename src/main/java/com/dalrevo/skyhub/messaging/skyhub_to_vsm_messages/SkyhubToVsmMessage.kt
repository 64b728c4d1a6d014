package com.dalrevo.skyhub.messaging.skyhub_to_vsm_messages

import com.dalrevo.skyhub.messaging.AlgorithmStatus
import com.dalrevo.skyhub.messaging.MissionState
import java.nio.ByteBuffer

/**
 * A message from the Skyhub payload to this application.
 */
class SkyhubToVsmMessage(val body: SkyhubMessageBody)

/**
 * The type of a data message: its first byte, followed by the sensor code for a custom sensor.
 */
sealed class SkyhubDataMessageType(val code: Int) {
    data object TerrainFollowingStatus : SkyhubDataMessageType(1)
    data object GhStatus : SkyhubDataMessageType(2)
    data object TextMessage : SkyhubDataMessageType(3)
    data object AltimeterStatus : SkyhubDataMessageType(4)
    data object EchoSounderStatus : SkyhubDataMessageType(5)
    data object GasAnalyzerStatus : SkyhubDataMessageType(6)
    data object MetalDetector : SkyhubDataMessageType(7)
    data object ConductivityMeter : SkyhubDataMessageType(8)
    data object Anemometer : SkyhubDataMessageType(9)
    data class CustomSensor(val sensorCode: Int) : SkyhubDataMessageType(CUSTOM_SENSOR)
    data object Firmware : SkyhubDataMessageType(11)
    data object GprStatus : SkyhubDataMessageType(12)
    data object GprTrace : SkyhubDataMessageType(13)
    data object ObstacleAvoidanceStatus : SkyhubDataMessageType(14)
    data object Settings : SkyhubDataMessageType(15)
    data class Unknown(val typeCode: Int) : SkyhubDataMessageType(typeCode)

    companion object {
        private const val CUSTOM_SENSOR = 10

        private val fixed by lazy {
            listOf(
                TerrainFollowingStatus, GhStatus, TextMessage, AltimeterStatus, EchoSounderStatus,
                GasAnalyzerStatus, MetalDetector, ConductivityMeter, Anemometer, Firmware, GprStatus,
                GprTrace, ObstacleAvoidanceStatus, Settings
            ).associateBy { it.code }
        }

        /**
         * Reads the type at the start of a data message, leaving [input] at its first field.
         */
        fun read(input: ByteBuffer): SkyhubDataMessageType {
            val code = input.get().toInt() and 0xff
            return if (code == CUSTOM_SENSOR) CustomSensor(input.get().toInt() and 0xff)
            else fixed[code] ?: Unknown(code)
        }
    }
}

/**
 * The body of a message from the payload. Data bodies are made empty and then filled by
 * [DataMessageBody.deserialize] from the whole data message (big-endian fields after the type).
 */
sealed class SkyhubMessageBody {

    sealed class DataMessageBody : SkyhubMessageBody() {

        fun deserialize(bytes: ByteArray) {
            val input = ByteBuffer.wrap(bytes)
            SkyhubDataMessageType.read(input)
            read(input)
        }

        protected abstract fun read(input: ByteBuffer)

        /**
         * Status of a flight algorithm of the payload and of its route.
         */
        sealed class AlgorithmStatusBody : DataMessageBody() {
            var status: AlgorithmStatus = AlgorithmStatus.Idle
            var missionState: MissionState = MissionState.Idle

            override fun read(input: ByteBuffer) {
                status = AlgorithmStatus.entries[input.get().toInt()]
                missionState = MissionState.entries[input.get().toInt()]
            }
        }

        /**
         * Status of the Grasshopper algorithm.
         */
        class GrasshopperStatus : AlgorithmStatusBody()

        /**
         * Status of the terrain-following algorithm.
         */
        class TerrainFollowingStatus : AlgorithmStatusBody()

        /**
         * A line of text (UTF-8) the payload reports, such as a log line.
         */
        class TextMessageBody(var text: String = "") : DataMessageBody() {
            override fun read(input: ByteBuffer) {
                text = ByteArray(input.remaining()).also { input.get(it) }.decodeToString()
            }
        }

        /**
         * A message whose fields are not read here: its bytes after the type.
         */
        class Unstructured(var bytes: ByteArray = ByteArray(0)) : DataMessageBody() {
            override fun read(input: ByteBuffer) {
                bytes = ByteArray(input.remaining()).also { input.get(it) }
            }
        }

        /**
         * A reading of a sensor of the payload.
         */
        sealed class SensorData : DataMessageBody() {

            /**
             * Height above the ground, metres.
             */
            class Altimeter(var altitude: Double = 0.0) : SensorData() {
                override fun read(input: ByteBuffer) {
                    altitude = input.getDouble()
                }
            }

            /**
             * A sensor that reports one [value].
             */
            sealed class Scalar : SensorData() {
                var value: Double = 0.0

                override fun read(input: ByteBuffer) {
                    value = input.getDouble()
                }

                class EchoSounder : Scalar()
                class GasDetector : Scalar()
                class MetalDetector : Scalar()
                class ConductivityMeter : Scalar()
                class Anemometer : Scalar()
                class CustomSensor(val sensorCode: Int) : Scalar()
            }
        }
    }
}
