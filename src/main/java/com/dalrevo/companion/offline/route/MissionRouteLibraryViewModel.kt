package com.dalrevo.companion.offline.route

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrevo.companion.route.Mission
import com.dalrevo.companion.ui.RequestResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

/**
 * The route library panel: the chosen source, its projects (the missions its routes belong to)
 * and the project whose routes are shown.
 */
class MissionRouteLibraryViewModel : ViewModel(), KoinComponent {

    private val library: RouteLibrary by inject()

    data class SelectorState(
        val source: Source = Source.Ucs,
        val projects: RequestResult<List<Mission>> = RequestResult.Loading,
    )

    private val mutableUiState = MutableStateFlow(SelectorState())
    val uiState: StateFlow<SelectorState> = mutableUiState.asStateFlow()

    /** The project whose routes are shown; null while the projects are listed. */
    val selectedProject: MutableState<Mission?> = mutableStateOf(null)

    private var loading: Job? = null

    /** Shows the projects of [source]. */
    fun changeSource(source: Source) {
        selectedProject.value = null
        mutableUiState.value = SelectorState(source)
    }

    /** Lists the projects of the chosen source, by name. */
    fun loadProjects() {
        loading?.cancel()
        loading = viewModelScope.launch {
            val source = uiState.value.source
            mutableUiState.update { it.copy(projects = RequestResult.Loading) }
            val projects = try {
                val routes = when (source) {
                    Source.Ucs -> library.remoteRoutes()
                    Source.LocalStorage -> library.localRoutes()
                }
                RequestResult.Success(routes.map { Mission(it.mission) }.distinct().sortedBy { it.name.lowercase() })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Timber.w(e, "Failed to list the projects of %s.", source)
                RequestResult.Error(e)
            }
            mutableUiState.update { if (it.source == source) it.copy(projects = projects) else it }
        }
    }
}
