/*
 * Provides Skyhub channel discovery for DJI: each discover call suspends until DjiChannelToSkyhub
 * finds a payload.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle

import com.dalrevo.skyhub.OnboardMessageChannel
import com.dalrevo.skyhub.SkyhubChannelDiscoverer

object DjiSkyhubChannelDiscoverer : SkyhubChannelDiscoverer {
    override suspend fun discover(): OnboardMessageChannel = DjiChannelToSkyhub.discover()
}
