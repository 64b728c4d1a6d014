/*
 * Reads the diagnostics preferences into eagerly started state flows and writes them back. Each
 * value is decoded from every preferences snapshot by a collector that emits into a transform, and
 * the log level is then turned from its stored form into a LogLevel. Writes come as suspend
 * functions, or as a LiveData for the log level. The online metrics settings are rewritten as a
 * whole, inside one edit. Endpoint testing is delegated to the metrics registry manager.
 */
package com.dalrevo.companion.ui.viewmodels

import android.app.Application
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import com.dalrevo.companion.BuildType
import com.dalrevo.companion.dataStore
import com.dalrevo.companion.datastore.MetricsOnlineSettings
import com.dalrevo.companion.datastore.PreferencesConstants
import com.dalrevo.companion.metrics.MeterRegistryManager
import com.dalrevo.companion.ui.state.LogLevel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transform
import org.koin.java.KoinJavaComponent

/**
 * The diagnostics settings: the log level the app starts with, and where metrics go (a file, an
 * InfluxDB endpoint), all kept in the preferences.
 */
class OtherSettingsViewModel(application: Application) : AndroidViewModel(application) {

    private val dataStore = application.dataStore

    val logLevel: StateFlow<LogLevel> = dataStore.data
        .transform { OtherSettingsLogLevelCollector(this).emit(it) }
        .map(LogLevel::getLogLevel)
        .stateIn(viewModelScope, SharingStarted.Eagerly, LogLevel.INFO)

    val metricsSaveToFile: StateFlow<Boolean> = dataStore.data
        .transform { OtherSettingsMetricsSaveCollector(this).emit(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, BuildType.current != BuildType.Release)

    val metricsOnlineSettings: StateFlow<MetricsOnlineSettings> = dataStore.data
        .transform { OtherSettingsMetricsOnlineCollector(this).emit(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, MetricsOnlineSettings())

    /**
     * Stores [level]; the result arrives once stored (it takes effect on the next start).
     */
    fun setLogLevel(level: LogLevel): LiveData<Unit> = liveData {
        // A liveData block runs only while the LiveData has an active observer, so nothing is
        // stored unless the caller observes the result.
        dataStore.edit { it[PreferencesConstants.logLevelPreference] = level.id }
        emit(Unit)
    }

    suspend fun updateSaveToFile(saveToFile: Boolean) {
        dataStore.edit { it[PreferencesConstants.metricsSaveToFile] = saveToFile }
    }

    suspend fun updateOnlineSettings(update: (MetricsOnlineSettings) -> MetricsOnlineSettings) {
        // The read, the update and the write happen inside one edit transaction, so the settings
        // are changed from what is stored at that moment and concurrent edits are applied in turn.
        dataStore.edit { preferences ->
            var current = MetricsOnlineSettings()
            // current starts at the defaults, and the collector overwrites it with what it decodes
            // from this same transaction's preferences.
            OtherSettingsMetricsOnlineCollector { current = it }.emit(preferences)
            val settings = update(current)
            preferences[PreferencesConstants.metricsSendOnline] = settings.sendOnline
            preferences[PreferencesConstants.metricsEndpoint] = settings.endpoint
            preferences[PreferencesConstants.metricsDbName] = settings.dbName
        }
    }

    /**
     * Sends one sample to [endpoint]; throws with the server's answer when it is refused.
     */
    suspend fun testEndpoint(endpoint: String, dbName: String) {
        // The manager is fetched from Koin on every call rather than held by the view model.
        KoinJavaComponent.get<MeterRegistryManager>(MeterRegistryManager::class.java).testEndpoint(endpoint, dbName)
    }
}
