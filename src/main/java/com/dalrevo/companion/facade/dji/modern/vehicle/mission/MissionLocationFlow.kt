/*
 * Narrows an untyped flow to locations: each Location passes through unchanged, and any other
 * value becomes null.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.mission

import com.dalrevo.facade.route.Location

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal class MissionLocationFlow(private val source: Flow<Any>) : Flow<Location?> by source.map({
    return@map when (it) {
        is Location -> it
        else -> null
    }
})
