/*
 * Forwards the metrics save-to-file flag from each Preferences snapshot downstream.
 */
package com.dalrevo.companion.ui.viewmodels

import androidx.datastore.preferences.core.Preferences
import com.dalrevo.companion.BuildType
import com.dalrevo.companion.datastore.PreferencesConstants
import kotlinx.coroutines.flow.FlowCollector

class OtherSettingsMetricsSaveCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // If the flag was never stored, saving defaults to true for any build other than Release
        // and to false in Release.
        val saveToFile = value[PreferencesConstants.metricsSaveToFile]
            ?: (BuildType.current != BuildType.Release)
        downstream.emit(saveToFile)
    }
}
