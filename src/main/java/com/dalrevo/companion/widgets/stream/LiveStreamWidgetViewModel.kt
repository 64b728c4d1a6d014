package com.dalrevo.companion.widgets.stream

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrevo.companion.datastore.PreferencesConstants
import com.dalrevo.facade.stream.LiveStream
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.listenAircraft
import com.dalrevo.facade.video.Camera
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The live stream widget: shown when the settings enable it and the current aircraft can stream;
 * its stream's status, a connection warning while a live stream measures no round trip, and the
 * start (to the RTMP URL and key of the settings) and stop of the stream.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class LiveStreamWidgetViewModel(private val dataStore: DataStore<Preferences>, rcLink: RcLink) : ViewModel() {

    private val liveStream: StateFlow<LiveStream?> = rcLink.listenAircraft().map { it?.liveStream }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val isAvailable: StateFlow<Boolean> = flow { liveStream.collect(LiveStreamPresenceCollector(this)) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val isEnabled: StateFlow<Boolean> = dataStore.data.map { it[PreferencesConstants.liveStreamWidgetEnabled] ?: false }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val status: StateFlow<LiveStream.Status> = liveStream.flatMapLatest { it?.status ?: flowOf(LiveStream.Status.Offline) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, LiveStream.Status.Offline)

    val connectionWarning: StateFlow<Boolean> = flow { status.collect(LiveStreamLatencyCollector(this)) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Streams camera [source] to the RTMP URL of the settings, with the stream key appended. */
    fun start(source: Camera.Index) = onStream { stream ->
        val preferences = dataStore.data.first()
        val url = preferences[PreferencesConstants.liveStreamRtmpUrl].orEmpty()
        val key = preferences[PreferencesConstants.liveStreamKey].orEmpty()
        stream.setSource(source)
        stream.start(LiveStream.Configuration(if (key.isEmpty()) url else "${url.trimEnd('/')}/$key"))
    }

    fun stop() = onStream { it.stop() }

    /** A failure shows as the stream's error status. */
    private fun onStream(action: suspend (LiveStream) -> Unit) {
        val stream = liveStream.value ?: return
        viewModelScope.launch {
            try {
                action(stream)
            } catch (e: Exception) {
                Timber.w(e, "Live stream action failed.")
            }
        }
    }
}
