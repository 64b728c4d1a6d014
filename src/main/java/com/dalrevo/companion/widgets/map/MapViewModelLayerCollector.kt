/*
 * Forwards the chosen map layer style from each Preferences snapshot downstream.
 */
package com.dalrevo.companion.widgets.map

import androidx.datastore.preferences.core.Preferences
import com.dalrevo.companion.widgets.datastore.PreferencesConstants
import kotlinx.coroutines.flow.FlowCollector

class MapViewModelLayerCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // Without a stored choice the Satellite layer's style is used, so downstream never
        // receives null.
        val chosenLayer: String =
            value[PreferencesConstants.chosenMapLayerPreference]
                ?: MapLayer.Satellite.style
        downstream.emit(chosenLayer)
    }
}
