/*
 * Maintains a StateFlow of the mission actions currently executing, built from the upload state
 * and a stream of action start and finish events. Collection starts in the constructor on the
 * supplied scope and runs until that scope is cancelled. Because of transformLatest, each upload
 * state change restarts the pipeline, events are paired only with the latest Uploaded state, and
 * any other state empties the list. Each event's ids are resolved through the uploaded mission's
 * WPML data, then added on start or removed on finish.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.mission

import com.dalrevo.companion.facade.dji.modern.vehicle.DjiMission
import com.dalrevo.facade.route.MissionAction
import com.dalrevo.facade.vehicle.route.MissionActionListenerMonitor
import com.dalrevo.facade.vehicle.route.MissionUploadingState
import com.dalrevo.facades.dji.msdk5.ActionExecution

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

// Tracks the actions of the uploaded mission that are currently executing;
// the list is reset whenever the mission is no longer in the uploaded state.
class DjiMissionActionExecutorMonitor(
    uploadState: Flow<MissionUploadingState>,
    actionExecutorFlow: Flow<ActionExecution>,
    private val coroutineScope: CoroutineScope
) : MissionActionListenerMonitor {

    /**
     * Only the collector below writes this, and consumers see it through the read-only
     * activeActions view.
     */
    private val _activeActions = MutableStateFlow<List<MissionAction>>(emptyList())
    override val activeActions = _activeActions.asStateFlow()

    init {
        coroutineScope.launch {
            uploadState
                .transformLatest { state ->
                    if (state is MissionUploadingState.Uploaded) {
                        // Combining with a single-value flow emits one pair per action event, and
                        // emits nothing until the first event arrives.
                        emitAll(
                            flowOf(state).combine(actionExecutorFlow) { uploadedState, actionExecution ->
                                Pair(uploadedState, actionExecution)
                            }
                        )
                    } else {
                        // Drops actions left from the previous mission, and emitAll of an empty
                        // flow ends this branch without emitting.
                        _activeActions.value = emptyList()
                        emitAll(emptyFlow())
                    }
                }
                .collect { (uploadedState, actionExecution) ->
                    val djiMission = uploadedState.mission as? DjiMission
                        ?: return@collect
                    val wpmlMission = djiMission.wpmlMission

                    when (actionExecution) {
                        is ActionExecution.Started -> {
                            // When the ids are unknown, getAction returns null and the event is
                            // skipped. The += builds a new list so collectors see the change, and
                            // a repeated Started adds the action twice.
                            wpmlMission.getAction(
                                actionGroupId = actionExecution.actionGroupId,
                                actionId = actionExecution.actionId
                            )?.let { action ->
                                _activeActions.value += action
                            }
                        }
                        is ActionExecution.Finished -> {
                            // The -= removes only the first equal element, so each Finished undoes
                            // one Started.
                            wpmlMission.getAction(
                                actionGroupId = actionExecution.actionGroupId,
                                actionId = actionExecution.actionId
                            )?.let { action ->
                                _activeActions.value -= action
                            }
                        }
                    }
                }
        }
    }
}
