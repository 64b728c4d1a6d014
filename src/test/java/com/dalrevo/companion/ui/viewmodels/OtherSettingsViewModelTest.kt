/*
 * Checks that choosing a log level updates the view model's live value and also stores the level's
 * id in the preferences store, where loadLogLevelId reads it back for the next start.
 */
package com.dalrevo.companion.ui.viewmodels

import android.app.Application
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.dalrevo.companion.awaitOnMainLooper
import com.dalrevo.companion.dataStore
import com.dalrevo.companion.loadLogLevelId
import com.dalrevo.companion.ui.state.LogLevel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OtherSettingsViewModelTest {

    private val application: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun clearSettings() = runBlocking<Unit> { application.dataStore.edit { it.clear() } }

    @After
    fun tearDown() = stopKoin()

    @Test
    fun chosenLogLevelIsStoredForTheNextStart() {
        val model = OtherSettingsViewModel(application)
        assertEquals(LogLevel.INFO, model.logLevel.value)

        var stored = false
        // The returned LiveData is observed forever so it stays active, and its first emission
        // marks the write as done for the wait below.
        model.setLogLevel(LogLevel.TRACE).observeForever { stored = true }
        awaitOnMainLooper { stored && model.logLevel.value == LogLevel.TRACE }

        assertEquals(LogLevel.TRACE.id, runBlocking { loadLogLevelId(application.dataStore) })
    }
}
