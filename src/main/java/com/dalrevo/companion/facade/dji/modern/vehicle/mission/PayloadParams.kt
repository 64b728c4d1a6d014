/*
 * Turns an optional payload configuration from the route model into WPML builder payload settings.
 * applyPayloadParam chooses by configuration type. For lidar, it maps each lidar enum through
 * private name-for-name toWpml converters and takes image format and photo size from file-level
 * defaults. The when expressions are exhaustive, so a new enum constant or configuration subtype
 * stops compilation until it gets a mapping here.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.mission

import com.dalrevo.facade.route.PayloadConfiguration

import wpml.Builder
import wpml.mapping.FocusMode
import wpml.mapping.ImageFormat
import wpml.mapping.MeteringMode
import wpml.mapping.ReturnMode
import wpml.mapping.SamplingRate
import wpml.mapping.ScanningMode

private const val DEFAULT_DEWARPING_ENABLED = false
/**
 * By default only visible imagery is requested, passed as a one-element list to lidarPayloadParam.
 */
private val DEFAULT_IMAGE_FORMAT = listOf(ImageFormat.VISIBLE)
private val DEFAULT_FOCUS_MODE = FocusMode.FIRST_POINT
private val DEFAULT_METERING_MODE = MeteringMode.AVERAGE
/**
 * Passed to lidarPayloadParam unchanged as the photo size.
 */
private const val DEFAULT_PHOTO_SIZE = "default_l"

/**
 * Returns the same builder unchanged when configuration is null, so callers can chain it
 * unconditionally; otherwise returns whatever lidarPayloadParam returns.
 */
internal fun Builder.applyPayloadParam(configuration: PayloadConfiguration?): Builder {
     return when (configuration) {
        null -> this
        is PayloadConfiguration.Lidar -> this.lidarPayloadParam(
            configuration.returnMode.toWpml(),
            configuration.samplingRate.toWpml(),
            configuration.scanningMode.toWpml(),
            configuration.colorizedPointCloud,
            DEFAULT_IMAGE_FORMAT,
            DEFAULT_PHOTO_SIZE
        )
    }
}

/**
 * Each constant maps to the WPML constant of the same name; for example, DUAL_RETURN becomes
 * ReturnMode.DUAL_RETURN.
 */
private fun PayloadConfiguration.Lidar.ReturnMode.toWpml(): ReturnMode = when (this) {
    PayloadConfiguration.Lidar.ReturnMode.SINGLE_RETURN_STRONGEST -> ReturnMode.SINGLE_RETURN_STRONGEST
    PayloadConfiguration.Lidar.ReturnMode.DUAL_RETURN -> ReturnMode.DUAL_RETURN
    PayloadConfiguration.Lidar.ReturnMode.TRIPLE_RETURN -> ReturnMode.TRIPLE_RETURN
    PayloadConfiguration.Lidar.ReturnMode.QUADRUPLE_RETURN -> ReturnMode.QUADRUPLE_RETURN
    PayloadConfiguration.Lidar.ReturnMode.QUINTUPLE_RETURN -> ReturnMode.QUINTUPLE_RETURN
    PayloadConfiguration.Lidar.ReturnMode.OCTUPLE_RETURN -> ReturnMode.OCTUPLE_RETURN
    PayloadConfiguration.Lidar.ReturnMode.SEDECUPLE_RETURN -> ReturnMode.SEDECUPLE_RETURN
}

/**
 * Name-for-name mapping, so RATE_240K in the route model becomes SamplingRate.RATE_240K.
 */
private fun PayloadConfiguration.Lidar.SamplingRate.toWpml(): SamplingRate = when (this) {
    PayloadConfiguration.Lidar.SamplingRate.RATE_60K -> SamplingRate.RATE_60K
    PayloadConfiguration.Lidar.SamplingRate.RATE_80K -> SamplingRate.RATE_80K
    PayloadConfiguration.Lidar.SamplingRate.RATE_100K -> SamplingRate.RATE_100K
    PayloadConfiguration.Lidar.SamplingRate.RATE_120K -> SamplingRate.RATE_120K
    PayloadConfiguration.Lidar.SamplingRate.RATE_160K -> SamplingRate.RATE_160K
    PayloadConfiguration.Lidar.SamplingRate.RATE_180K -> SamplingRate.RATE_180K
    PayloadConfiguration.Lidar.SamplingRate.RATE_240K -> SamplingRate.RATE_240K
    PayloadConfiguration.Lidar.SamplingRate.RATE_350K -> SamplingRate.RATE_350K
}

/**
 * Same name-for-name mapping for the three scanning modes.
 */
private fun PayloadConfiguration.Lidar.ScanningMode.toWpml(): ScanningMode = when (this) {
    PayloadConfiguration.Lidar.ScanningMode.NON_REPETITIVE -> ScanningMode.NON_REPETITIVE
    PayloadConfiguration.Lidar.ScanningMode.REPETITIVE -> ScanningMode.REPETITIVE
    PayloadConfiguration.Lidar.ScanningMode.REPETITIVE_PRO -> ScanningMode.REPETITIVE_PRO
}
