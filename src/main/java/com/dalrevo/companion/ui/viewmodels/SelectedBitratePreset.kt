/*
 * Maps each emitted live stream bitrate to its bitrate preset through LiveStreamBitratePreset.of.
 */
package com.dalrevo.companion.ui.viewmodels

import com.dalrevo.facade.stream.LiveStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal val Flow<LiveStream.Bitrate>.selectedPreset: Flow<LiveStreamBitratePreset> get() {
    return map { LiveStreamBitratePreset.of(it) }
}
