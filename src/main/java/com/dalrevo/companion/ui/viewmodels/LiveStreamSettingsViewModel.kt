/*
 * Joins the live stream settings screen to the current aircraft's live stream and to the
 * preferences store. The aircraft's stream is held as an eager state flow, and its status, bitrate
 * and quality are followed through flatMapLatest, so a change of aircraft moves every derived flow
 * to the new stream. Setters act on whichever stream is current when they are called. The RTMP URL
 * and key live in memory flows that are written through to the preferences, and the stored values
 * are loaded into them once, at start.
 */
package com.dalrevo.companion.ui.viewmodels

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrevo.companion.R
import com.dalrevo.companion.dataStore
import com.dalrevo.companion.datastore.PreferencesConstants
import com.dalrevo.companion.widgets.stream.LiveStreamPresenceCollector
import com.dalrevo.facade.stream.LiveStream
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.listenAircraft
import kotlin.math.abs
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The bitrates the settings offer: automatic, or a fixed number of Mbps.
 */
enum class LiveStreamBitratePreset(val mbps: Int?) {
    AUTO(null),
    MBPS_1(1),
    MBPS_2(2),
    MBPS_4(4),
    MBPS_8(8);

    /**
     * A preset without a rate maps to Auto; MBPS_4, for example, gives Manual(4.0).
     */
    val bitrate: LiveStream.Bitrate
        get() = mbps?.let { LiveStream.Bitrate.Manual(it.toDouble()) } ?: LiveStream.Bitrate.Auto

    companion object {
        /**
         * The preset of [bitrate]; a fixed rate gets the nearest fixed preset.
         */
        fun of(bitrate: LiveStream.Bitrate): LiveStreamBitratePreset = when (bitrate) {
            // AUTO is filtered out of the Manual branch, so the non-null assertion holds there.
            // For Manual(3.0) the distances to 1, 2, 4 and 8 are 2, 1, 1 and 5, and minBy keeps
            // the first minimum, so MBPS_2 wins the tie.
            LiveStream.Bitrate.Auto -> AUTO
            is LiveStream.Bitrate.Manual -> entries.filter { it.mbps != null }.minBy { abs(it.mbps!! - bitrate.value) }
        }
    }
}

/**
 * The live stream settings: where to stream (RTMP URL and key, kept in the preferences for the
 * stream widget), whether the widget shows, and the bitrate and quality of the current aircraft's
 * stream, which are locked while it streams.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class LiveStreamSettingsViewModel(
    rcLink: RcLink,
    private val context: Context,
) : ViewModel() {

    private val dataStore = context.dataStore

    /**
     * Null while there is no aircraft or the aircraft has no stream; it starts eagerly so that
     * onStream can read its current value without suspending.
     */
    private val liveStream: StateFlow<LiveStream?> =
        listenAircraft(rcLink).map { it?.liveStream }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * With no stream, the status reads as Offline, so isStreaming and streamError settle to their
     * idle values.
     */
    private val status: Flow<LiveStream.Status> =
        liveStream.flatMapLatest { it?.status ?: flowOf(LiveStream.Status.Offline) }

    val liveStreamAvailable: StateFlow<Boolean> = liveStream
        .transform { LiveStreamPresenceCollector(this).emit(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val isStreaming: StateFlow<Boolean> = status.isAvailable.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * The stream's error while it has one, for the pilot to see.
     */
    val streamError: Flow<String?> = status.map { status ->
        (status as? LiveStream.Status.Error)?.let { it.message ?: context.getString(R.string.livestream_unknown_error) }
    }

    val isWidgetEnabled: StateFlow<Boolean> = dataStore.data
        .map { it[PreferencesConstants.liveStreamWidgetEnabled] ?: false }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Starts empty, and the init block fills it from the preferences only while it is still empty.
     */
    private val _rtmpUrl = MutableStateFlow("")
    val rtmpUrl: StateFlow<String> = _rtmpUrl.asStateFlow()

    /**
     * An empty URL is not flagged: no stream is set up yet.
     */
    val isRtmpUrlValid: StateFlow<Boolean> = rtmpUrl.isUrlValid
        .combine(rtmpUrl) { valid, url -> valid || url.isEmpty() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    private val _streamKey = MutableStateFlow("")
    val streamKey: StateFlow<String> = _streamKey.asStateFlow()

    /**
     * Dropping the null that stands for "no stream" means the last preset stays shown when the
     * aircraft goes away, and the preset stays AUTO until a stream reports a bitrate.
     */
    val bitrate: StateFlow<LiveStreamBitratePreset> = liveStream
        .flatMapLatest { it?.bitrate ?: flowOf(null) }
        .filterNotNull()
        .selectedPreset
        .stateIn(viewModelScope, SharingStarted.Eagerly, LiveStreamBitratePreset.AUTO)

    /**
     * Null both when there is no stream and when the stream reports none.
     */
    val quality: StateFlow<LiveStream.Quality?> = liveStream
        .flatMapLatest { it?.quality ?: flowOf(null) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    init {
        viewModelScope.launch {
            // Reads one snapshot only, so later changes to the stored URL or key are not picked up
            // by these fields.
            val preferences = dataStore.data.first()
            // What was typed before the stored values arrived stays.
            _rtmpUrl.compareAndSet("", preferences[PreferencesConstants.liveStreamRtmpUrl].orEmpty())
            // A field the user typed into and then cleared back to empty still gets the stored
            // value.
            _streamKey.compareAndSet("", preferences[PreferencesConstants.liveStreamKey].orEmpty())
        }
    }

    fun setWidgetEnabled(enabled: Boolean) = store(PreferencesConstants.liveStreamWidgetEnabled, enabled)

    /**
     * The field changes at once, while the store write runs later and is not awaited.
     */
    fun setRtmpUrl(url: String) {
        _rtmpUrl.value = url
        store(PreferencesConstants.liveStreamRtmpUrl, url)
    }

    fun setStreamKey(key: String) {
        _streamKey.value = key
        store(PreferencesConstants.liveStreamKey, key)
    }

    /**
     * Does nothing when there is no stream at the moment of the call.
     */
    fun setBitrate(preset: LiveStreamBitratePreset) = onStream { it.setBitrate(preset.bitrate) }

    fun setQuality(quality: LiveStream.Quality) = onStream { it.setQuality(quality) }

    private fun <T> store(key: Preferences.Key<T>, value: T) {
        viewModelScope.launch { dataStore.edit { it[key] = value } }
    }

    /**
     * A failure shows as the stream's error.
     */
    private fun onStream(action: suspend (LiveStream) -> Unit) {
        // The stream is captured at call time, so if the aircraft changes before the coroutine
        // runs, the action still targets this stream.
        val stream = liveStream.value ?: return
        viewModelScope.launch {
            try {
                action(stream)
            } catch (e: Exception) {
                Timber.e(e, "Live stream setting not applied.")
            }
        }
    }
}
