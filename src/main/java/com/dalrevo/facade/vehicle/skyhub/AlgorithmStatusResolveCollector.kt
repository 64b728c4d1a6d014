/*
 * Passes on the result of resolve() for each emitted AlgorithmStatuses value, rather than the
 * value itself.
 */
package com.dalrevo.facade.vehicle.skyhub

import kotlinx.coroutines.flow.FlowCollector

class AlgorithmStatusResolveCollector<in T>(private val collector: FlowCollector<Any?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as AlgorithmStatusCollector.AlgorithmStatuses).resolve())
    }
}
