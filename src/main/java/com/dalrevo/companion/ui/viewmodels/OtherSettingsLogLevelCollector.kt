package com.dalrevo.companion.ui.viewmodels

import androidx.datastore.preferences.core.Preferences
import com.dalrevo.companion.datastore.PreferencesConstants
import com.dalrevo.companion.ui.state.LogLevel
import kotlinx.coroutines.flow.FlowCollector

class OtherSettingsLogLevelCollector(
    private val downstream: FlowCollector<Int>
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // An unset log level falls back to INFO, so every emission carries a value.
        val level = value[PreferencesConstants.logLevelPreference]
            ?: LogLevel.INFO.id
        downstream.emit(level)
    }
}
