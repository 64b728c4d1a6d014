/*
 * Turns raw data-message bytes into typed message bodies. The decoder reads the message type from
 * the bytes, and an empty body of the matching class is created. The body then fills itself from
 * those same bytes, and the result is emitted downstream.
 */
package com.dalrevo.skyhub.data

import com.dalrevo.skyhub.messaging.skyhub_to_vsm_messages.SkyhubDataMessageType
import com.dalrevo.skyhub.messaging.skyhub_to_vsm_messages.SkyhubMessageBody

import kotlinx.coroutines.flow.FlowCollector

class SkyhubPayloadDataDecodingCollector<T>(
    private val collector: FlowCollector<SkyhubMessageBody.DataMessageBody>,
    private val decoder: SkyhubPayloadDataDecoder,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Every value must be a ByteArray at runtime, or this cast throws ClassCastException.
        val bytes = value as ByteArray

        val type = decoder.readDataMessageType(bytes)

        // The when is used as an expression with no else branch, so it must cover every
        // SkyhubDataMessageType case, and a new type will not compile until it gets a branch here.
        val body = when (type) {
            SkyhubDataMessageType.AltimeterStatus ->
                SkyhubMessageBody.DataMessageBody.SensorData.Altimeter()
            SkyhubDataMessageType.EchoSounderStatus ->
                SkyhubMessageBody.DataMessageBody.SensorData.Scalar.EchoSounder()
            SkyhubDataMessageType.GasAnalyzerStatus ->
                SkyhubMessageBody.DataMessageBody.SensorData.Scalar.GasDetector()
            SkyhubDataMessageType.MetalDetector ->
                SkyhubMessageBody.DataMessageBody.SensorData.Scalar.MetalDetector()
            SkyhubDataMessageType.ConductivityMeter ->
                SkyhubMessageBody.DataMessageBody.SensorData.Scalar.ConductivityMeter()
            SkyhubDataMessageType.Anemometer ->
                SkyhubMessageBody.DataMessageBody.SensorData.Scalar.Anemometer()
            is SkyhubDataMessageType.CustomSensor ->
                SkyhubMessageBody.DataMessageBody.SensorData.Scalar.CustomSensor(type.sensorCode)
            SkyhubDataMessageType.TerrainFollowingStatus ->
                SkyhubMessageBody.DataMessageBody.TerrainFollowingStatus()
            SkyhubDataMessageType.GhStatus ->
                SkyhubMessageBody.DataMessageBody.GrasshopperStatus()
            SkyhubDataMessageType.TextMessage ->
                SkyhubMessageBody.DataMessageBody.TextMessageBody()
            // These types get no typed body here and are kept as Unstructured.
            SkyhubDataMessageType.Firmware,
            SkyhubDataMessageType.GprStatus,
            SkyhubDataMessageType.GprTrace,
            SkyhubDataMessageType.ObstacleAvoidanceStatus,
            SkyhubDataMessageType.Settings,
            is SkyhubDataMessageType.Unknown ->
                SkyhubMessageBody.DataMessageBody.Unstructured()
        }

        // The body parses the whole array, the same bytes the type was read from, and any
        // exception it throws leaves emit before anything is sent downstream.
        body.deserialize(bytes)
        collector.emit(body)
    }
}
