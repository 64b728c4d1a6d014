/*
 * For each emitted value, passes the stored userLogin string to the wrapped collector, or an empty
 * string when unset; every value must be Preferences.
 */
package com.dalrevo.companion.ui.screen

import androidx.datastore.preferences.core.Preferences

import com.dalrevo.companion.datastore.PreferencesConstants

import kotlinx.coroutines.flow.FlowCollector

class UserLoginCollector<T>(private val collector: FlowCollector<String>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        collector.emit(preferences[PreferencesConstants.userLogin] ?: "")
    }
}
