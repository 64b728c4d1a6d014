package com.dalrevo.companion

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.dalrevo.companion.datastore.PreferencesConstants
import java.io.File
import kotlinx.coroutines.flow.first
import timber.log.Timber

/**
 * The stored log level id (LogLevel: 2 trace, 3 debug, 4 info, which are also android.util.Log
 * priorities), or the build's default file level when none is stored.
 */
suspend fun loadLogLevelId(dataStore: DataStore<Preferences>): Int =
    dataStore.data.first()[PreferencesConstants.logLevelPreference] ?: BuildConfig.LOG_FILE_LEVEL

/**
 * Runs once the log file is open for writing.
 */
fun initializeTimberFunction(logFile: File) {
    Timber.i("Logging to file '%s'.", logFile.absolutePath)
}
