/*
 * Shows the routes of the selected mission as a searchable, pull-to-refresh list and lets the user
 * open, download, update or delete them. RouteListPanel starts the load through RouteListViewModel
 * and then picks what to draw: a non-null routeOperationState overlay wins over everything,
 * otherwise the loadingState result chooses between an error panel, a spinner and the list.
 * RouteList draws a header row whose widths match those of each RouteListItem, and each item opens
 * its route on click and shows ShowRouteActions from its menu button. Unless a model is passed in,
 * each composable gets its RouteListViewModel from viewModel(), so within one owner they share the
 * same list, operation and load state. The caller's selected-mission MutableState is shared too,
 * and setting it to null makes RouteListPanel draw nothing.
 */
package com.dalrevo.companion.offline.route

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrevo.companion.R
import com.dalrevo.companion.route.Mission
import com.dalrevo.companion.ui.RequestResult
import com.dalrevo.companion.ui.components.SearchBar
import com.dalrevo.companion.ui.components.Spinner
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.launch
import kotlinx.datetime.toJavaLocalDateTime
import org.koin.compose.koinInject
import ucs.vsm.sdk.model.VehiclePlatform

/**
 * Top-level panel. source decides where the list is loaded from and is passed down to the rows,
 * which use it both for reloads and for choosing their status icons. onClose is only called after
 * a route has been opened from a row.
 */
@Composable
fun RouteListPanel(
    selectedProjectState: MutableState<Mission?>,
    source: Source,
    onClose: () -> Unit,
    onBackPressed: Event,
    model: RouteListViewModel = androidx.lifecycle.viewmodel.compose.viewModel(),
) {
    // With no selected mission nothing is composed at all, not even the loading effect.
    // ShowRouteActions can set this state to null after a delete, which empties the panel on the
    // next recomposition.
    val selectedProject = selectedProjectState.value ?: return

    val loadingState = model.loadingState.collectAsState()

    // This scope belongs to the panel's place in composition. Loads started in it are cancelled
    // only when the panel leaves composition, not when the effect below restarts for another
    // project.
    val coroutineScope = rememberCoroutineScope()
    // Keyed on the selected project, so this runs when the panel enters composition and again
    // whenever another project is selected.
    LaunchedEffect(selectedProject) {
        // Launched separately so the effect body can go on to register the login retry without
        // waiting for the load to finish.
        coroutineScope.launch {
            model.loadList(source, selectedProject)
        }

        // Repeat the same load once the user has logged in
        LoginActionManager.lastCalledFunction = {
            coroutineScope.launch {
                model.loadList(source, selectedProject)
            }
        }
    }

    // Back press first closes an error if one is showing and reports it as handled. When
    // closeErrorIfAny returns false, the event is passed on as ignored, so other listeners can
    // handle it.
    onBackPressed.listen {
        if (model.closeErrorIfAny())
            Event.HandlingResult.Handled
        else
            Event.HandlingResult.Ignored
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // The initial value is null, so the list branch below is shown until the view model
        // reports an operation.
        val operationState = model.routeOperationState.collectAsState(null)
        // Any running or finished operation replaces the whole list area. This also takes the
        // RouteList branch out of composition for as long as the operation state stays non-null.
        if (operationState.value != null) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                when (val operation = operationState.value) {
                    // The ProcessingRoute, Opening and OpeningElevation branches all draw the same
                    // spinner-plus-text column and differ only in the string. Deleting places its
                    // spinner and text straight into the centered outer column.
                    RouteListViewModel.RouteOperationState.ProcessingRoute -> {
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.spacedBy(
                                4.dp,
                                Alignment.CenterVertically
                            ),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Spinner(modifier = Modifier.size(64.dp))
                            Text(
                                stringResource(R.string.route_processing_and_downloading),
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                        }
                    }
                    RouteListViewModel.RouteOperationState.Deleting -> {
                        Spinner(modifier = Modifier.size(64.dp))
                        Text(
                            stringResource(R.string.deleting_route),
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                    RouteListViewModel.RouteOperationState.Opening -> {
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.spacedBy(
                                4.dp,
                                Alignment.CenterVertically
                            ),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Spinner(modifier = Modifier.size(64.dp))
                            Text(
                                stringResource(R.string.route_opening),
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                        }
                    }
                    RouteListViewModel.RouteOperationState.OpeningElevation -> {
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.spacedBy(
                                4.dp,
                                Alignment.CenterVertically
                            ),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Spinner(modifier = Modifier.size(64.dp))
                            Text(
                                stringResource(R.string.downloading_elevations),
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                        }
                    }
                    // Opened draws nothing, so the area stays empty while that state lasts.
                    RouteListViewModel.RouteOperationState.Opened -> {}

                    is RouteListViewModel.RouteOperationState.Error -> {
                        ErrorPanel(operation.exception)
                    }

                    // The Deleted and Saved branches show a check icon in the primary color with a
                    // confirmation text and no button. They stay on screen until the view model
                    // changes the state.
                    RouteListViewModel.RouteOperationState.Deleted -> {
                        Icon(
                            Icons.Default.Check,
                            null,
                            modifier = Modifier.size(64.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )

                        Text(
                            stringResource(R.string.route_deleted),
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    }

                    RouteListViewModel.RouteOperationState.Saved -> {
                        Icon(
                            Icons.Default.Check,
                            null,
                            modifier = Modifier.size(64.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )

                        Text(
                            stringResource(R.string.route_saved_successfully),
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    }

                    // This branch cannot run after the non-null check above. It is there because a
                    // when used on a nullable subject has to cover null to be exhaustive.
                    null -> throw IllegalStateException("Checked on null, but null received")
                }
            }
        } else {
            // This branch is reached only when there is no operation state. The load result then
            // picks error, list or spinner.
            when (val result = loadingState.value) {
                is RequestResult.Error -> {
                    ErrorPanel(result.exception)
                }

                is RequestResult.Success -> {
                    // Remembered inside the Success branch, so the search text is dropped whenever
                    // this branch leaves composition, for example during a reload or an operation
                    // overlay.
                    val search = remember { mutableStateOf("") }
                    // Matching is a case-insensitive substring test on the name, and the result is
                    // sorted newest first. For example, the search "north" keeps both "North
                    // Field" and "Upnorth". An empty search matches every route, because every
                    // string contains the empty string.
                    val filteredList = result.value
                        .filter { it.name.contains(search.value, ignoreCase = true) }
                        .sortedByDescending { it.creationTime }

                    SearchBar(
                        modifier = Modifier.height(48.dp),
                        state = search,
                        placeholder = stringResource(R.string.search_route)
                    )

                    // When filtering leaves nothing, a centered message is shown instead of the
                    // list and header. This happens both when there are no routes at all and when
                    // the search excludes all of them.
                    if (filteredList.isNotEmpty()) {
                        RouteList(
                            selectedProjectState,
                            source,
                            selectedProject,
                            filteredList,
                            onClose
                        )
                    } else {
                        Row(
                            modifier = Modifier.fillMaxSize(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                stringResource(R.string.no_routes_found),
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                        }
                    }
                }

                RequestResult.Loading -> {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Spinner(modifier = Modifier.size(64.dp))
                        Text(
                            stringResource(R.string.please_wait),
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws the column header and the pull-to-refresh list for routes that are already filtered and
 * sorted. It reloads with the same source and project as the panel.
 */
@Composable
private fun RouteList(
    selectedProjectState: MutableState<Mission?>,
    source: Source,
    selectedProject: Mission,
    list: List<RouteListViewModel.Route>,
    onClose: () -> Unit,
    model: RouteListViewModel = viewModel()
) {
    // The route library is read only for openedRoute, which is used to mark the row that is
    // currently open.
    val routeLibrary = koinInject<RouteLibrary>()

    // Because the scroll state lives in the view model, the scroll position survives when this
    // list leaves composition and comes back, for example after an operation overlay.
    val lazyListState = model.lazyListState.collectAsState()

    val isRefreshing = remember { mutableStateOf(false) }
    val state = rememberPullToRefreshState()

    // Sets the refreshing flag, waits for the reload, then clears the flag. snapTo(0f) then puts
    // the pull indicator back to its resting position.
    val onRefresh: suspend () -> Unit = {
        isRefreshing.value = true
        model.loadList(source, selectedProject)
        isRefreshing.value = false
        state.snapTo(0f)
    }

    // Runs in the view model's scope rather than a composition scope, so a refresh that has
    // started keeps going even if this list leaves composition.
    val refresh: () -> Unit = { model.viewModelScope.launch { onRefresh() } }

    Column(modifier = Modifier.fillMaxSize()) {
        // The header widths mirror RouteListItem: half the width for name and platform, with the
        // name taking 40% of that half. On the right, a 32 dp gap stands for the status icon, then
        // 130 dp for the date and 32 dp for the menu button. Changing either side without the
        // other misaligns the columns.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(0.5f)
            ) {
                Text(
                    stringResource(R.string.name),
                    modifier = Modifier.fillMaxWidth(0.4f),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelMedium
                )
                Text(
                    stringResource(R.string.platform),
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelMedium
                )
            }

            Row {
                Box(modifier = Modifier.width(32.dp))

                Text(
                    stringResource(R.string.created),
                    modifier = Modifier.width(130.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelMedium
                )

                Box(modifier = Modifier.width(32.dp))
            }
        }

        HorizontalDivider(
            modifier = Modifier.fillMaxWidth()
        )

        PullToRefreshBox(
            isRefreshing = isRefreshing.value,
            onRefresh = refresh,
            modifier = Modifier.fillMaxSize(),
            state = state
        ) {
            // Collected inside the refresh box, so a change to the opened route recomposes only
            // this content and not the header.
            val opened = routeLibrary.openedRoute.collectAsState()
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = lazyListState.value
            ) {
                // The row of the library's opened route (the same route id) is marked opened.
                itemsIndexed(list) { _, item ->
                    RouteListItem(
                        selectedProjectState,
                        source,
                        item,
                        isOpened = opened.value?.route?.id == item.info.id,
                        onClose = onClose
                    )
                }
            }
        }
    }
}

/**
 * One row of the list. Clicking the row opens the route, and the trailing button opens its action
 * menu.
 */
@Composable
private fun RouteListItem(
    selectedProjectState: MutableState<Mission?>,
    source: Source,
    route: RouteListViewModel.Route,
    model: RouteListViewModel = viewModel(),
    isOpened: Boolean,
    onClose: () -> Unit,
) {

    // Holds the open or closed state of this row's own action menu. It is passed down to
    // ShowRouteActions, which closes it again.
    val expanded = remember { mutableStateOf(false) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 8.dp, end = 5.dp, top = 10.dp, bottom = 10.dp)
            .clickable {
                // A route that is saved locally and synchronized is opened from local storage, and
                // any other state, including Outdated, is opened from the server. onClose runs
                // only through the view model's completion callback, so the panel closes after the
                // open has finished rather than on the tap itself.
                model.openRoute(
                    if (route.state is RouteListViewModel.State.SavedLocally.Synchronized)
                        Source.LocalStorage
                    else
                        Source.Ucs,
                    route
                ) {
                    onClose()
                }
            },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(0.5f)
        ) {
            Text(
                route.name,
                modifier = Modifier.fillMaxWidth(0.4f),
                color = MaterialTheme.colorScheme.onSurface,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyLarge,
            )

            // Shows the platform through the short aliases from toAlias rather than the enum name.
            Text(
                route.platform.toAlias(),
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurface,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyLarge
            )
        }

        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // In server mode the icon shows how the local copy relates to the server. In local
            // mode only the opened mark is shown.
            when(source) {
                Source.Ucs -> {
                    // The `as? ... != null` test is the same as an `is Outdated` check. Checks are
                    // made in priority order: outdated and opened, then outdated, then opened,
                    // then synchronized. For example, a synchronized route that is open shows the
                    // opened icon, not the uploaded one.
                    if((route.state as? RouteListViewModel.State.SavedLocally.Outdated != null) && isOpened) {
                        Icon(
                            ImageVector.vectorResource(R.drawable.currently_opened_outdated),
                            stringResource(R.string.route_store),
                            modifier = Modifier.padding(end = 10.dp),
                            tint = Color.Unspecified,
                        )
                    } else if(route.state as? RouteListViewModel.State.SavedLocally.Outdated != null) {
                        // Both outdated icons use Color.Unspecified, so the drawable's own colors
                        // are kept rather than a theme tint.
                        Icon(
                            ImageVector.vectorResource(R.drawable.outdated),
                            stringResource(R.string.route_sync),
                            modifier = Modifier.padding(end = 10.dp),
                            tint = Color.Unspecified,
                        )
                    } else if(isOpened) {
                        Icon(
                            ImageVector.vectorResource(R.drawable.currently_opened),
                            stringResource(R.string.opened),
                            modifier = Modifier.padding(end = 10.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    } else if (route.state is RouteListViewModel.State.SavedLocally.Synchronized) {
                        Icon(
                            ImageVector.vectorResource(R.drawable.uploaded),
                            stringResource(R.string.route_store),
                            modifier = Modifier.padding(end = 10.dp),
                            tint = MaterialTheme.colorScheme.onSurface,
                        )
                    } else {
                        // The 32 dp spacer keeps the date column aligned with rows that do show an
                        // icon.
                        Box(modifier = Modifier.size(32.dp))
                    }
                }
                Source.LocalStorage -> {
                    if(isOpened) {
                        Icon(
                            ImageVector.vectorResource(R.drawable.currently_opened),
                            stringResource(R.string.opened),
                            modifier = Modifier.padding(end = 10.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    } else {
                        Box(modifier = Modifier.size(32.dp))
                    }
                }
            }

            // The creation time is formatted in the device locale's SHORT date-time style. The
            // field is 130 dp wide, matching the header's Created column.
            Text(
                route.creationTime.toJavaLocalDateTime().format(
                    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
                ),
                modifier = Modifier.width(130.dp),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium
            )

            IconButton(
                onClick = { expanded.value = true },
                modifier = Modifier.size(32.dp)
            ) {
                routeMenuIcon()
            }

            // Always composed. The DropdownMenu inside it only appears while expanded is true.
            ShowRouteActions(selectedProjectState, expanded, route, source)
        }
    }
}

/**
 * Builds the action menu from the route's state. Remote routes can be downloaded, any locally
 * saved route can be deleted, and only outdated ones can also be updated.
 */
@Composable
private fun ShowRouteActions(
    selectedProjectState: MutableState<Mission?>,
    expanded: MutableState<Boolean>,
    route: RouteListViewModel.Route,
    source: Source,
    model: RouteListViewModel = viewModel()
) {
    // Returns without a menu once the selection has been cleared, for example right after a delete
    // below.
    val selectedProject = selectedProjectState.value ?: return
    DropdownMenu(
        expanded = expanded.value,
        containerColor = MaterialTheme.colorScheme.surfaceBright,
        onDismissRequest = { expanded.value = false },
    ) {
        // After a download, the list is reloaded from the server regardless of the panel's source,
        // so the row's state is refreshed there.
        if (route.state is RouteListViewModel.State.Remote) {
            DropdownMenuItem(
                text = { routeMenuMakeOfflineText() },
                onClick = {
                    expanded.value = false
                    model.getFromServer(route) {
                        model.loadList(Source.Ucs, selectedProject)
                    }
                }
            )
        }

        // SavedLocally covers both Synchronized and Outdated, so the delete item appears for both.
        // The update item below is added only for Outdated.
        if (route.state is RouteListViewModel.State.SavedLocally) {
            DropdownMenuItem(
                text = { routeMenuDeleteLocalText() },
                onClick = {
                    expanded.value = false
                    model.delete(source, selectedProject, route) {
                        // The selection is cleared only when the mission held by
                        // mediaListEditorManager has the same id as the selected project. Clearing
                        // it makes RouteListPanel draw nothing.
                        if (model.mediaListEditorManager.mission.id == selectedProject.id) {
                            selectedProjectState.value = null
                        }
                    }
                }
            )

            // Update reuses getFromServer, the same call as the download item, and reloads from
            // the server afterwards in the same way.
            if (route.state is RouteListViewModel.State.SavedLocally.Outdated) {
                DropdownMenuItem(
                    text = { routeMenuUpdateText() },
                    onClick = {
                        expanded.value = false
                        model.getFromServer(route) {
                            model.loadList(Source.Ucs, selectedProject)
                        }
                    }
                )
            }
        }
    }
}

/**
 * Maps each platform to the short label shown in the Platform column. The when has no else branch,
 * so every platform value needs its own branch here for the code to compile.
 */
private fun ucs.vsm.sdk.model.VehiclePlatform.toAlias(): String {
    return when (this) {
        VehiclePlatform.DjiMatrice3D -> "M3D"
        VehiclePlatform.DjiMatrice4D -> "M4D"
        VehiclePlatform.DjiMatrice4TD -> "M4TD"
        VehiclePlatform.DjiMatrice3TD -> "M3TD"
        VehiclePlatform.DjiMavic3Multispectral -> "M3M"
        VehiclePlatform.DjiMavic3Thermal -> "M3T"
        VehiclePlatform.DjiMavic3Enterprise -> "M3E"
        VehiclePlatform.Emulator -> "Emu"
        VehiclePlatform.DjiMatrice300RTK -> "M300RTK"
        VehiclePlatform.DjiMatrice350RTK -> "M350RTK"
        VehiclePlatform.DjiMatrice30 -> "M30"
        VehiclePlatform.DjiMatrice30Thermal -> "M30T"
        VehiclePlatform.DjiMavic2Zoom -> "M2Zoom"
        VehiclePlatform.DjiMavic2Pro -> "M2Pro"
        VehiclePlatform.DjiMatrice4E -> "M4E"
        VehiclePlatform.DjiMatrice4T -> "M4T"
        VehiclePlatform.DjiMatrice400 -> "M400"
        VehiclePlatform.DjiMini4Pro -> "Mini4Pro"
    }
}
