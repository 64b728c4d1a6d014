package com.dalrevo.companion.settings

import android.content.Context
import com.dalrevo.companion.BuildType
import com.dalrevo.companion.dataStore
import com.dalrevo.companion.datastore.PreferencesConstants
import com.dalrevo.companion.datastore.Settings
import com.dalrevo.companion.datastore.ntripSettings
import com.dalrevo.facade.rtk.NtripSettings
import com.dalrevo.facade.settings.AppSettings
import com.dalrevo.facade.settings.ExperimentalFeatures
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

/**
 * The operator's stored settings, as the vehicle facade reads them, from the app's preferences.
 */
class PreferencesSettingsSource(private val context: Context) : AppSettings.Source {

    override val experimentalFeatures: Flow<ExperimentalFeatures> =
        Settings.ExperimentalFeatures.loadPreservedData(context).map { it ?: ExperimentalFeatures(emptySet()) }

    /** Read when an aircraft connects (off the main thread), so a blocking read is fine. */
    override val allowToManageSimulatorFromUgcs: Boolean
        get() = runBlocking { context.dataStore.data.first()[PreferencesConstants.allowToManageSimulatorFromUgcs] } ?: false

    /** The NTRIP account saved from the RTK menu; read when an aircraft connects. */
    override val ntripSettings: NtripSettings?
        get() = runBlocking { context.dataStore.data.first().ntripSettings() }

    override val isExperimentalBuild: Boolean
        get() = BuildType.current == BuildType.Experimental
}
