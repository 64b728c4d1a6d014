/*
 * Holds one ModernAircraftIntegrationService per provider, and create returns that same instance
 * on every call.
 */
package com.dalrevo.companion.facade.dji.modern

import com.dalrevo.facade.IntegrationService
import com.dalrevo.facade.IntegrationServiceProvider

class ModernAircraftIntegrationServiceProvider : IntegrationServiceProvider {
    private val service = ModernAircraftIntegrationService()

    override fun create(): IntegrationService {
        return service
    }
}
