package com.dalrevo.companion.offline.route

import androidx.compose.foundation.lazy.LazyListState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrevo.companion.route.Mission
import com.dalrevo.companion.ui.RequestResult
import com.dalrevo.ucs.hci.facade.IUcsHciFacade
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDateTime
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber
import ucs.vsm.sdk.model.VehiclePlatform

/**
 * The routes of one project (mission) from one source, and the operations on a route: open it,
 * keep a copy on the device, delete the copy.
 */
class RouteListViewModel : ViewModel(), KoinComponent {

    private val library: RouteLibrary by inject()

    /** A route of the list: its description, and whether the device keeps a copy of it. */
    data class Route(val info: IUcsHciFacade.RouteInfo, val state: State) {
        val name: String
            get() = info.name
        val platform: VehiclePlatform
            get() = info.vehiclePlatform
        val creationTime: LocalDateTime
            get() = info.modified
    }

    sealed class State {
        /** Only on the server. */
        data object Remote : State()

        sealed class SavedLocally : State() {
            data object Synchronized : SavedLocally()

            /** The server has a newer version than the device's copy. */
            data object Outdated : SavedLocally()
        }
    }

    /** The operation on a route in progress or just done; the list shows again when it is null. */
    sealed class RouteOperationState {
        data object ProcessingRoute : RouteOperationState()
        data object Deleting : RouteOperationState()
        data object Opening : RouteOperationState()
        data object OpeningElevation : RouteOperationState()
        data object Opened : RouteOperationState()
        data object Deleted : RouteOperationState()
        data object Saved : RouteOperationState()
        data class Error(val exception: Throwable) : RouteOperationState()
    }

    /** Holds the project whose routes the list shows. */
    class MediaListEditorManager {
        lateinit var mission: Mission
    }

    val mediaListEditorManager = MediaListEditorManager()

    private val mutableLoadingState = MutableStateFlow<RequestResult<List<Route>>>(RequestResult.Loading)
    val loadingState: StateFlow<RequestResult<List<Route>>> = mutableLoadingState.asStateFlow()

    private val mutableRouteOperationState = MutableStateFlow<RouteOperationState?>(null)
    val routeOperationState: StateFlow<RouteOperationState?> = mutableRouteOperationState.asStateFlow()

    /** The scroll position of the list, kept while the panel is closed. */
    val lazyListState: StateFlow<LazyListState> = MutableStateFlow(LazyListState())

    /**
     * Lists the routes of [project] from [source], in the model's scope (so a reload finishes
     * whoever asked for it). A server route is marked by the device's copy: older than the
     * server's version is outdated.
     */
    suspend fun loadList(source: Source, project: Mission) = viewModelScope.launch {
        mediaListEditorManager.mission = project
        mutableLoadingState.value = RequestResult.Loading
        mutableLoadingState.value = try {
            val local = library.localRoutes().associateBy { it.id }
            val routes = when (source) {
                Source.Ucs -> library.remoteRoutes().filter { it.mission == project.name }.map { remote ->
                    val copy = local[remote.id]
                    Route(
                        remote,
                        when {
                            copy == null -> State.Remote
                            copy.modified < remote.modified -> State.SavedLocally.Outdated
                            else -> State.SavedLocally.Synchronized
                        }
                    )
                }

                Source.LocalStorage -> local.values.filter { it.mission == project.name }
                    .map { Route(it, State.SavedLocally.Synchronized) }
            }
            RequestResult.Success(routes)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.w(e, "Failed to list the routes of '%s'.", project.name)
            RequestResult.Error(e)
        }
    }.join()

    /** Closes the error of the last operation; false when there is none. */
    fun closeErrorIfAny(): Boolean {
        val isError = routeOperationState.value is RouteOperationState.Error
        if (isError) mutableRouteOperationState.value = null
        return isError
    }

    /** Opens [route] from [source] for upload; [onComplete] runs once it is opened. */
    fun openRoute(source: Source, route: Route, onComplete: () -> Unit) = operation {
        mutableRouteOperationState.value = RouteOperationState.Opening
        val stored = library.fetch(source, route.info)
        mutableRouteOperationState.value = RouteOperationState.OpeningElevation
        library.open(stored, source)
        mutableRouteOperationState.value = RouteOperationState.Opened
        onComplete()
        mutableRouteOperationState.value = null
    }

    /** Keeps a copy of the server's [route] on the device; [onComplete] runs once it is saved. */
    fun getFromServer(route: Route, onComplete: suspend () -> Unit) = operation {
        mutableRouteOperationState.value = RouteOperationState.ProcessingRoute
        library.download(route.info)
        finish(RouteOperationState.Saved, onComplete)
    }

    /** Deletes the device's copy of [route] and lists [project] from [source] again. */
    fun delete(source: Source, project: Mission, route: Route, onComplete: () -> Unit) = operation {
        mutableRouteOperationState.value = RouteOperationState.Deleting
        library.delete(route.info.id)
        finish(RouteOperationState.Deleted) {
            loadList(source, project)
            onComplete()
        }
    }

    /** Shows [done] for a moment, while [onComplete] runs. */
    private suspend fun finish(done: RouteOperationState, onComplete: suspend () -> Unit) {
        mutableRouteOperationState.value = done
        onComplete()
        delay(DONE_SHOWN_MILLIS)
        if (routeOperationState.value == done) mutableRouteOperationState.value = null
    }

    private fun operation(block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Timber.w(e, "Route operation failed.")
                mutableRouteOperationState.value = RouteOperationState.Error(e)
            }
        }
    }

    companion object {
        private const val DONE_SHOWN_MILLIS = 1500L
    }
}
