/*
 * Unwraps each incoming OpenedRoute? into its Route? for the wrapped collector; a null value
 * passes through as null, while any other type fails the cast.
 */
package com.dalrevo.companion.offline.route

import com.dalrevo.companion.route.Route
import kotlinx.coroutines.flow.FlowCollector

internal class OpenedRouteCollector<T>(
    private val collector: FlowCollector<Route?>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        val openedRoute = value as OpenedRoute?
        val result: Route? = openedRoute?.route
        collector.emit(result)
    }
}
