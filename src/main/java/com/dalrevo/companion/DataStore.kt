package com.dalrevo.companion

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The app's one preferences store (file "settings"), shared by every screen and service.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
