/*
 * Turns each Preferences snapshot into a MetricsOnlineSettings and passes it downstream, one
 * emission per snapshot.
 */
package com.dalrevo.companion.ui.viewmodels

import androidx.datastore.preferences.core.Preferences
import com.dalrevo.companion.datastore.MetricsOnlineSettings
import com.dalrevo.companion.datastore.PreferencesConstants
import kotlinx.coroutines.flow.FlowCollector

class OtherSettingsMetricsOnlineCollector(
    private val downstream: FlowCollector<MetricsOnlineSettings>
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // Unset keys fall back to online sending off, an empty endpoint and the database name
        // companion_metrics, so no field is null.
        val settings = MetricsOnlineSettings(
            value[PreferencesConstants.metricsSendOnline] ?: false,
            value[PreferencesConstants.metricsEndpoint] ?: "",
            value[PreferencesConstants.metricsDbName] ?: "companion_metrics"
        )
        downstream.emit(settings)
    }
}
