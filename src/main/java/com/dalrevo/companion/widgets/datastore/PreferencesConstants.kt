package com.dalrevo.companion.widgets.datastore

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * Keys the widgets keep in the app's preferences store.
 */
object PreferencesConstants {
    /** Map style URL of the chosen layer. */
    val chosenMapLayerPreference: Preferences.Key<String> = stringPreferencesKey("chosen_map_layer")
}
