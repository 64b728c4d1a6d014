/*
 * Builds the obstacle-avoidance section of the settings menu. The list of selectable actions comes
 * from the view model. The currently active action and the enabled flag are read live from the
 * connected aircraft's obstacle-avoidance state, which is reached through the injected RcLink.
 * Tapping a segment hands the chosen type to the view model, and an info icon toggles a popup that
 * explains the distances. The enabled flag and the shared orientation state are then passed down
 * to the horizontal, upward and downward distance controls.
 */
package com.dalrevo.companion.ui.screen.menu

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.common.CompactParameter
import com.dalrevo.companion.ui.common.GroupTitle
import com.dalrevo.companion.ui.theme.DisabledDark
import com.dalrevo.companion.ui.viewmodels.AircraftSettingsViewModel
import com.dalrevo.facade.vehicle.RcLink
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import org.koin.java.KoinJavaComponent

/**
 * The view models and orientationState are passed through unchanged to the three distance
 * composables at the bottom, so they all edit through the same view model and read the same
 * selected orientation.
 */
@Composable
fun ObstacleAvoidance(
    menuViewModel: MenuViewModel,
    aircraftSettingsViewModel: AircraftSettingsViewModel,
    orientationState: MutableState<AircraftSettingsViewModel.AvoidanceOrientation?>
) {
    // The scope is tied to this composition, so an avoidance update launched from a button click
    // is cancelled if the menu leaves the screen.
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    // Starts as an empty list, so no segments are drawn until the view model emits. A null
    // emission hides the whole button row because of the let below.
    val availableActionType by aircraftSettingsViewModel.availableAvoidanceType.collectAsState(initial = emptyList())
    // Avoidance action currently reported by the connected aircraft, if any
    val actionType by remember {
        // flatMapLatest drops the old subscription whenever the RC or aircraft changes. A missing
        // RC, aircraft or avoidance state yields null, which leaves every segment unselected.
        // Wrapping the chain in remember builds it once, so recomposition does not resubscribe.
        KoinJavaComponent.get<RcLink>(RcLink::class.java).rc.flatMapLatest { rc ->
            rc?.aircraft?.flatMapLatest { aircraft ->
                aircraft?.obstacleAvoidance?.state ?: flowOf(null)
            } ?: flowOf(null)
        }.map { state -> state?.let(AircraftSettingsViewModel.AvoidanceType::of) }
    }.collectAsState(initial = null)
    // Uses the same RcLink chain as actionType, but null state maps to false. With no aircraft
    // connected, the distance controls therefore receive false and the initial value matches that
    // case.
    val isEnabled by remember {
        KoinJavaComponent.get<RcLink>(RcLink::class.java).rc.flatMapLatest { rc ->
            rc?.aircraft?.flatMapLatest { aircraft ->
                aircraft?.obstacleAvoidance?.state ?: flowOf(null)
            } ?: flowOf(null)
        }.map { state -> state?.enabled == true }
    }.collectAsState(initial = false)
    // Holds whether the info popup is open. It survives recomposition but not leaving the
    // composition.
    val showInfoState = remember { mutableStateOf(false) }

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        GroupTitle(
            text = stringResource(R.string.obstacle_avoidance),
            modifier = Modifier.fillMaxWidth()
        )
        CompactParameter(
            title = stringResource(R.string.action_on_reach_brake_distance),
            modifier = Modifier
                .fillMaxWidth()
        ) { modifier ->
            availableActionType?.let { types ->
                SingleChoiceSegmentedButtonRow(
                    modifier = modifier,
                ) {
                    // One segment per available type, drawn in the view model's order. A segment
                    // is marked selected only when it equals the type the aircraft reports, so a
                    // click changes the highlight only after the aircraft state flow reflects it.
                    // The toast is shown as soon as the update call returns.
                    types.forEachIndexed { _, type ->
                        SegmentedButton(
                            modifier = Modifier,
                            selected = actionType == type,
                            shape = RoundedCornerShape(4.dp),
                            onClick = {
                                aircraftSettingsViewModel.updateAircraftAvoidanceType(type, coroutineScope)
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.settings_applied),
                                    Toast.LENGTH_SHORT
                                ).show()
                            },
                            label = {
                                Text(
                                    text = stringResource(ObstacleAvoidanceActionNames.forType(type)),
                                    maxLines = 2,
                                    softWrap = true,
                                    overflow = TextOverflow.Visible,
                                    style = LocalTextStyle.current.copy(color = Color.Unspecified)
                                )
                            },
                            colors = SegmentedButtonDefaults.colors(
                                activeContainerColor = DisabledDark,
                                inactiveContainerColor = MaterialTheme.colorScheme.surface,
                                activeBorderColor = MaterialTheme.colorScheme.outline,
                                inactiveBorderColor = MaterialTheme.colorScheme.outline,
                                activeContentColor = MaterialTheme.colorScheme.onSurface,
                                inactiveContentColor = MaterialTheme.colorScheme.onSurface
                            ),
                            icon = {

                            }
                        )
                    }
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Takes half of the row's width, so the brake and warning labels start at the midpoint
            // of the row.
            Spacer(modifier = Modifier.fillMaxWidth(0.5f))
            Text(
                text = stringResource(R.string.obstacle_avoidance_action_brake),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface
            )
            Spacer(modifier = Modifier.width(50.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    text = stringResource(R.string.warning),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Icon(
                    imageVector = Icons.Outlined.Info,
                    tint = MaterialTheme.colorScheme.onSurface,
                    contentDescription = null,
                    modifier = Modifier
                        .size(12.dp)
                        .clickable {
                            // The 12dp icon is the only way to open the popup. Setting the flag
                            // recomposes and shows it.
                            showInfoState.value = true
                        },
                )

                // The popup exists only while the flag is true. A dismiss request, such as a tap
                // outside, clears the flag and removes it.
                if (showInfoState.value) {
                    Popup(
                        onDismissRequest = { showInfoState.value = false },
                        content = { ObstacleAvoidanceInfo() }
                    )
                }
            }
        }

        // All three distance controls get the same isEnabled value, derived from the aircraft's
        // reported state rather than from the selected action. The downward control alone takes an
        // extra true argument.
        HorizontalDistance(menuViewModel, aircraftSettingsViewModel, orientationState, isEnabled)
        UpwardDistance(menuViewModel, aircraftSettingsViewModel, orientationState, isEnabled)
        DownwardDistance(menuViewModel, aircraftSettingsViewModel, orientationState, isEnabled, true)
    }
}

/**
 * Maps each avoidance type to the string resource used as its segment label.
 */
internal object ObstacleAvoidanceActionNames {
    /**
     * The when is used as an expression with no else branch, so any new AvoidanceType case must
     * get a label here before the code compiles.
     */
    fun forType(type: AircraftSettingsViewModel.AvoidanceType) = when (type) {
        AircraftSettingsViewModel.AvoidanceType.Disabled -> R.string.obstacle_avoidance_action_none
        AircraftSettingsViewModel.AvoidanceType.Break -> R.string.obstacle_avoidance_action_brake
        AircraftSettingsViewModel.AvoidanceType.Avoid -> R.string.obstacle_avoidance_action_avoid
    }
}

/**
 * What the brake and warning distances mean, shown from the info icon.
 */
@Composable
private fun ObstacleAvoidanceInfo() {
    // The fixed 300dp width makes the tooltip text wrap instead of stretching across the screen.
    // The surfaceContainerHigh colour sets it apart from the menu behind the popup.
    Surface(
        modifier = Modifier.width(300.dp),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh
    ) {
        Text(
            modifier = Modifier.padding(12.dp),
            text = stringResource(R.string.warning_tooltip),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface
        )
    }
}
