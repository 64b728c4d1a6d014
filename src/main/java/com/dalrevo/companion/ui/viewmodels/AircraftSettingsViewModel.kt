package com.dalrevo.companion.ui.viewmodels

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrevo.companion.datastore.Settings
import com.dalrevo.facade.settings.ExperimentalFeatures
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * The operator's aircraft and application settings.
 */
class AircraftSettingsViewModel(context: Context) : ViewModel() {

    /** Null until read and while none are stored. */
    val experimentalFeatures: StateFlow<ExperimentalFeatures?> =
        Settings.ExperimentalFeatures.loadPreservedData(context.applicationContext)
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)
}
