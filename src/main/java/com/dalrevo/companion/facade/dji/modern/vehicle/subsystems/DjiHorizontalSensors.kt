/*
 * Supplies horizontal obstacle distances by turning the perception manager's raw sensor arrays
 * into DistanceCircle values. These are combined with the low-frequency obstacle telemetry setting
 * read from app settings. When that experimental feature is present and enabled, each combined
 * result is emitted only after a 500 ms pause.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import com.dalrevo.facade.settings.AppSettings
import com.dalrevo.facades.dji.msdk5.listenHorizontalSensorData
import com.dalrevo.vsm.telemetry.known.DistanceCircle
import com.dalrevo.vsm.telemetry.known.subsystems.HorizontalObstacleDetector

import dji.v5.manager.interfaces.IPerceptionManager

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

import org.koin.java.KoinJavaComponent

import kotlin.time.DurationUnit
import kotlin.time.toDuration

class DjiHorizontalSensors(
    appSettings: AppSettings,
) : HorizontalObstacleDetector() {
    /**
     * Koin resolves this lazily on first access, which happens while distanceFlow is built in the
     * constructor. IPerceptionManager must therefore be registered before this class is created.
     */
    private val perceptionManager: IPerceptionManager by KoinJavaComponent.inject(IPerceptionManager::class.java)

    /**
     * combine emits only after both sides have produced a value, then re-emits the latest
     * distances whenever either side changes. A null feature, or one whose enabled is false, emits
     * without delay.
     */
    private val distanceFlow: Flow<DistanceCircle> = DjiHorizontalSensorsDistanceFlow(
        source = perceptionManager.listenHorizontalSensorData(),
    )
        .combine(
            flow = DjiHorizontalSensorsTelemetryFlow(
                source = appSettings.experimentalFeatures,
            ),
        ) { distances, telemetry ->
            if (telemetry?.enabled == true) {
                // Hold each reading back while low-frequency obstacle
                // telemetry is enabled.
                delay(
                    duration = 500.toDuration(DurationUnit.MILLISECONDS),
                )
            }
            distances
        }

    override val distances
        get() = distanceFlow
}
