/*
 * Builds the route library panel from a MissionRouteLibraryViewModel: source tabs, the project
 * list, and one project's route panel. The view model's selectedProject decides which part shows:
 * null shows the project list, and a project shows its name and routes. Project loading starts
 * from composition and is registered with LoginActionManager, so a login can repeat it. Back
 * presses go first to the listeners of an Event handed to the route panel; only when none handles
 * one does the panel clear the project, or else close. It also holds small composables for errors
 * and route menu entries.
 */
package com.dalrevo.companion.offline.route

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrevo.companion.R
import com.dalrevo.companion.route.Mission
import com.dalrevo.companion.ui.RequestResult
import com.dalrevo.companion.ui.components.SearchBar
import com.dalrevo.companion.ui.components.Spinner

/**
 * The route library panel (the top bar's Library): the UgCS and on-device tabs, the projects of
 * the chosen source, and the routes of the chosen project. Back closes an error, then the project,
 * then the panel.
 */
@Composable
fun MissionRouteLibraryPanel(
    modifier: Modifier = Modifier,
    onClose: () -> Unit,
    model: MissionRouteLibraryViewModel = viewModel(),
) {
    // Recomposes on every uiState change; source and projects are read from it.
    val uiState = model.uiState.collectAsState()
    val source = uiState.value.source
    // A Compose MutableState held by the view model, so writes here recompose the panel and the
    // choice lasts as long as the view model.
    val selectedProject = model.selectedProject
    // Remembered so the BackHandler fires the same Event instance that the route panel's listeners
    // registered with.
    val onBackPressed = remember { Event() }

    // The projects are listed again whenever they show, e.g. after the last local copy of a
    // project was deleted; a login repeats it.
    val choosingProject = selectedProject.value == null
    // Switching tabs changes source and reruns this, as does returning from a project to the list.
    // Opening a project also reruns it, but the check below then does nothing.
    LaunchedEffect(source, choosingProject) {
        if (choosingProject) {
            // Registered before the call. loadProjects reads the source when it runs, so a repeat
            // after login loads whichever tab is chosen by then.
            LoginActionManager.lastCalledFunction = model::loadProjects
            model.loadProjects()
        }
    }

    // Enabled while the panel is composed, so a system back press never goes past this panel.
    BackHandler {
        // fire asks listeners newest first. The project is cleared or the panel closed only when
        // every listener ignores the press.
        if (onBackPressed.fire() == Event.HandlingResult.Ignored) {
            if (selectedProject.value != null) selectedProject.value = null else onClose()
        }
    }

    Column(modifier = modifier.background(MaterialTheme.colorScheme.surface)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The tab index is the ordinal of Source, so Ucs is index 0 and LocalStorage index 1.
            TabRow(selectedTabIndex = source.ordinal, modifier = Modifier.weight(1f)) {
                ProjectRouteLibraryTabsContent(model, uiState).invoke()
            }
            IconButton(onClick = onClose) {
                Icon(Icons.Default.Close, contentDescription = stringResource(R.string.close))
            }
        }

        // Read once into a local, so the non-null project can be used in the else branch.
        val project = selectedProject.value
        if (project == null) {
            // Choosing a project sets selectedProject, which moves the panel to the route view.
            ProjectList(uiState.value.projects) { selectedProject.value = it }
        } else {
            Text(
                project.name,
                modifier = Modifier.padding(8.dp),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
            // Keyed on both, so the route panel starts with fresh remembered state whenever the
            // source or project changes.
            key(source, project) {
                // Receives the selectedProject state itself, not its value, together with the
                // panel's back Event.
                RouteListPanel(selectedProject, source, onClose, onBackPressed)
            }
        }
    }
}

/** The projects to choose from, searched by name (case-insensitive). */
@Composable
private fun ProjectList(projects: RequestResult<List<Mission>>, onSelect: (Mission) -> Unit) {
    // Each RequestResult case has its own view: a centred spinner, the error, or the searchable
    // list.
    when (projects) {
        RequestResult.Loading -> Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spinner(modifier = Modifier.size(64.dp))
        }

        is RequestResult.Error -> ErrorPanel(projects.exception)

        is RequestResult.Success -> Column(modifier = Modifier.fillMaxSize()) {
            // Remembered only inside the Success branch. A reload passes through Loading, which
            // clears the search text.
            val search = remember { mutableStateOf("") }
            // Filtered again on each recomposition. For example, "north" matches "North Field".
            val found = projects.value.filter { it.name.contains(search.value, ignoreCase = true) }
            SearchBar(
                modifier = Modifier.height(48.dp),
                state = search,
                placeholder = stringResource(R.string.search_project)
            )
            // The message shows above the list, which is then empty, rather than in its place.
            if (found.isEmpty()) {
                Text(
                    stringResource(R.string.no_projects_found),
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center,
                )
            }
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                items(found) { project ->
                    Text(
                        project.name,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(project) }
                            .padding(12.dp),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    HorizontalDivider()
                }
            }
        }
    }
}

/** A failed request: its message. */
@Composable
fun ErrorPanel(exception: Throwable) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.Default.Warning,
            contentDescription = stringResource(R.string.error),
            modifier = Modifier.size(64.dp),
            tint = MaterialTheme.colorScheme.error,
        )
        // Falls back to a generic message when the exception carries none.
        Text(
            exception.message ?: stringResource(R.string.something_went_wrong),
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
        )
    }
}

/** The icon of a route's actions menu. */
@Composable
internal fun routeMenuIcon() {
    // The drawable comes from the widgets module's resources, not this module's R.
    Icon(
        painterResource(com.dalrevo.companion.widgets.R.drawable.ic_more_actions),
        contentDescription = stringResource(R.string.more_actions),
        tint = MaterialTheme.colorScheme.onSurface,
    )
}

/** The menu action that keeps a copy of a server route on the device. */
@Composable
internal fun routeMenuMakeOfflineText() {
    Text(stringResource(R.string.make_available_offline))
}

/** The menu action that deletes the device's copy of a route. */
@Composable
internal fun routeMenuDeleteLocalText() {
    Text(stringResource(R.string.delete_local_version))
}

/** The menu action that replaces an outdated copy with the server's version. */
@Composable
internal fun routeMenuUpdateText() {
    // Only the label; what the update does is decided by the caller's menu.
    Text(stringResource(R.string.update))
}
