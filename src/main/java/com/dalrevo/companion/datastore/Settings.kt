package com.dalrevo.companion.datastore

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.dalrevo.companion.dataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * A settings object kept as JSON in the app's preferences store.
 */
sealed class Settings<T>(
    private val key: Preferences.Key<String>,
    private val serializer: KSerializer<T>,
) {
    /**
     * The stored value and its later changes; null while nothing is stored. The store is opened
     * only on collection, so this may be called before the context is attached.
     */
    fun loadPreservedData(context: Context): Flow<T?> = flow {
        emitAll(context.dataStore.data.map { preferences -> preferences[key]?.let { json.decodeFromString(serializer, it) } })
    }

    suspend fun preserveData(context: Context, value: T) {
        context.dataStore.edit { it[key] = json.encodeToString(serializer, value) }
    }

    object ExperimentalFeatures : Settings<com.dalrevo.facade.settings.ExperimentalFeatures>(
        stringPreferencesKey("experimental_features"),
        com.dalrevo.facade.settings.ExperimentalFeatures.serializer(),
    )

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
