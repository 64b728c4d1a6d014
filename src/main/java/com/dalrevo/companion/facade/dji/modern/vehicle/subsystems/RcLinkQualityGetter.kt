/*
 * Exposes the flight controller's rcLinkQuality flow unchanged, typed as a flow of any element.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import kotlinx.coroutines.flow.Flow

internal val DjiFlightController.rcLinkQualityGetter: Flow<*>
  get() = rcLinkQuality
