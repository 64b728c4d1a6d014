/*
 * Shows a vertical list of dismissible notification cards fed by NotificationsViewModel.
 * NotificationList collects the model's notifications flow and hands each entry to
 * NotificationItem. NotificationItem gives each entry a swipe state keyed by its id and reports a
 * completed swipe back to the model through dismiss. NotificationCard draws the severity icon and
 * message inside a SwipeToDismissBox and, when the notification asks for it, vibrates once through
 * the injected Vibrator. The list only redraws from the flow, so a card leaves the screen when the
 * flow emits a list without it.
 */
package com.dalrevo.companion.ui.screen.common

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrevo.companion.R
import com.dalrevo.companion.notifications.Notification
import com.dalrevo.companion.notifications.SeverityLevel
import com.dalrevo.companion.ui.components.Vibrator
import com.dalrevo.companion.ui.components.theme.rounded5
import com.dalrevo.companion.ui.viewmodels.NotificationsViewModel
import org.koin.compose.koinInject

@Composable
internal fun NotificationCard(
  notification: Notification,
  state: SwipeToDismissBoxState
) {
  val vibrator: Vibrator = koinInject()

  // Once when the card appears, not on every recomposition.
  LaunchedEffect(notification.id) {
    // A null withVibration means the card appears silently; otherwise its duration is passed on as
    // a custom vibration length.
    notification.withVibration?.let {
      vibrator.vibrate(Vibrator.Duration.Custom(it.duration))
    }
  }

  // The background slot holds only a spacer, so nothing is drawn behind the card as it slides;
  // both swipe directions are enabled and lead to the same dismissal.
  SwipeToDismissBox(
    state = state,
    backgroundContent = { Spacer(Modifier.weight(1f)) },
    content = {
      Row(
        modifier = Modifier
          .padding(8.dp)
          .width(250.dp)
          .background(
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.6f),
            shape = rounded5
          ),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
      ) {
        Image(
          imageVector = ImageVector.vectorResource(notification.severityLevel.iconId()),
          contentDescription = "",
          modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)
        )
        Text(
          modifier = Modifier.align(Alignment.CenterVertically),
          text = notification.message,
          color = MaterialTheme.colorScheme.onSurface
        )
      }
    },
    enableDismissFromStartToEnd = true,
    enableDismissFromEndToStart = true,
  )
}

@Composable
fun NotificationList(
  modifier: Modifier = Modifier,
  model: NotificationsViewModel = viewModel()
) {
  // Starts from null, so the list stays empty until the flow's first emission instead of showing a
  // placeholder.
  val notifications by model.notifications.collectAsState(null)

  Box(
    contentAlignment = Alignment.TopStart,
    modifier = modifier.then(Modifier.fillMaxHeight())
  ) {
    LazyColumn(
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally,
      modifier = Modifier.animateContentSize()
    ) {
      // Each entry becomes one keyed NotificationItem, and every item shares the same model.
      notifications?.let { items(it.toList()) { NotificationItem(it, model) } }
    }
  }
}

/**
 * A notification card that, swiped away either way, is dismissed from [model].
 */
@Composable
private fun NotificationItem(notification: Notification, model: NotificationsViewModel) {
  // Keyed by the notification, so the row that moves up into a dismissed one's place gets a
  // swipe state of its own.
  key(notification.id) {
    // confirmValueChange returns true for every target, so a swipe is never vetoed; dismiss fires
    // only for the two swiped values, not when the card springs back to Settled.
    val state = rememberSwipeToDismissBoxState(
      confirmValueChange = { value ->
        if (value != SwipeToDismissBoxValue.Settled) model.dismiss(notification)
        true
      }
    )
    NotificationCard(notification, state)
  }
}

/**
 * Maps each severity to its drawable; the when has no else branch, so adding a SeverityLevel value
 * stops this from compiling until that value is given an icon.
 */
private fun SeverityLevel.iconId() = when (this) {
  SeverityLevel.Info -> R.drawable.ic_notification_info
  SeverityLevel.Warning -> R.drawable.ic_notification_warning
  SeverityLevel.Error -> R.drawable.ic_notification_error
  SeverityLevel.Success -> R.drawable.ic_notification_success
}
