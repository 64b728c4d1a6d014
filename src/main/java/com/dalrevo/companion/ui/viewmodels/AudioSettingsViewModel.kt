/*
 * Reads two on/off sound flags from the app's preferences store and writes changes to them back to
 * the store. Each flag is decoded from every new preferences snapshot by a collector that emits
 * into the transform. Each is then held as an eagerly started state flow that begins at true, so
 * readers see true before the first snapshot has been read. The setters only launch an edit; the
 * new value reaches the flags through the same preferences flow.
 */
package com.dalrevo.companion.ui.viewmodels

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrevo.companion.dataStore
import com.dalrevo.companion.datastore.PreferencesConstants
import com.dalrevo.companion.sound.ArrivedAtWaypointFlowCollector
import com.dalrevo.companion.sound.SoundEnabledFlowCollector
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.launch

/**
 * The sound settings the sound service follows: sounds at all, and the sound on reaching a
 * waypoint (both on until turned off).
 */
class AudioSettingsViewModel(context: Context) : ViewModel() {

    private val dataStore = context.dataStore

    val soundEnabled: StateFlow<Boolean> = dataStore.data
        .transform { SoundEnabledFlowCollector<Preferences>(this).emit(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    val arrivedAtWaypointEnabled: StateFlow<Boolean> = dataStore.data
        .transform { ArrivedAtWaypointFlowCollector<Preferences>(this).emit(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    fun setSoundEnabled(enabled: Boolean) = store(PreferencesConstants.soundEnabled, enabled)

    fun setArrivedAtWaypointEnabled(enabled: Boolean) = store(PreferencesConstants.arrivedAtWaypointEnabled, enabled)

    /**
     * Returns before the write finishes and runs in the view model's scope, so a caller cannot
     * wait for the edit or see if it failed.
     */
    private fun store(key: Preferences.Key<Boolean>, value: Boolean) {
        viewModelScope.launch { dataStore.edit { it[key] = value } }
    }
}
