/*
 * Maps each emitted URL to whether the live stream settings validator accepts it as an RTMP URL.
 */
package com.dalrevo.companion.ui.viewmodels

import com.dalrevo.companion.utils.LiveStreamSettingsValidator
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal val Flow<String>.isUrlValid: Flow<Boolean> get() {
    return map { url ->
        LiveStreamSettingsValidator.isValidRtmpUrl(url)
    }
}
