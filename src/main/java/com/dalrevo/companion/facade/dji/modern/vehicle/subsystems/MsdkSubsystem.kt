/*
 * Publishes mission telemetry for a user-type subsystem from the waypoint mission manager. One
 * string field carries the executing state as text. A field group turns each execution event into
 * two string fields: the event's text, and the current waypoint index, which is filled only for
 * WaylineInfoReceived and null for other events.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import com.dalrevo.facades.dji.msdk5.MissionExecutionEvent
import com.dalrevo.facades.dji.msdk5.listenExecutingState
import com.dalrevo.facades.dji.msdk5.listenExecutionEvents
import com.dalrevo.vsm.telemetry.Subsystem
import com.dalrevo.vsm.telemetry.SubsystemType
import com.dalrevo.vsm.telemetry.TelemetryFieldGroup
import dji.v5.manager.interfaces.IWaypointMissionManager
import kotlinx.coroutines.flow.map
import org.koin.java.KoinJavaComponent.getKoin

class MsdkSubsystem : Subsystem(SubsystemType.User) {

    init {
        // The manager is looked up from Koin's root scope inside the lambda, so the lookup happens
        // whenever the telemetry framework invokes it, not when the subsystem is constructed.
        stringField("m_execution_state") {
            // Rely on scope? For subsystem?
            val waypointMissionManager: IWaypointMissionManager = getKoin()
                .scopeRegistry
                .rootScope
                .get()

            // Each state becomes whatever its toString yields.
            waypointMissionManager.listenExecutingState().map {
                it.toString()
            }
        }

        fieldGroup({
            // Rely on scope? For subsystem?
            val waypointMissionManager: IWaypointMissionManager = getKoin()
                .scopeRegistry
                .rootScope
                .get()

            waypointMissionManager.listenExecutionEvents()
        }) {
            object : TelemetryFieldGroup<MissionExecutionEvent>() {
                init {
                    stringField("m_execution_event_name") {
                        it.toString()
                    }

                    stringField("m_execution_event_current_wp_index") {
                        // For example, a WaylineInfoReceived whose info has currentWaypointIndex 3
                        // gives "3".
                        when (it) {
                            is MissionExecutionEvent.WaylineInfoReceived -> it.info.currentWaypointIndex.toString()
                            else -> null
                        }
                    }
                }
            }
        }
    }
}
