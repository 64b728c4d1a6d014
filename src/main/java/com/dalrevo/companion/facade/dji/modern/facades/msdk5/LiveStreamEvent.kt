/*
 * Events emitted by listenStatus: either a non-null status update or a failure carrying a possibly
 * null SDK error.
 */
package com.dalrevo.companion.facade.dji.modern.facades.msdk5

import dji.v5.common.error.IDJIError
import dji.v5.manager.datacenter.livestream.LiveStreamStatus

sealed interface LiveStreamEvent {
    data class StatusUpdate(val status: LiveStreamStatus) : LiveStreamEvent
    data class Failure(val error: IDJIError?) : LiveStreamEvent
}
