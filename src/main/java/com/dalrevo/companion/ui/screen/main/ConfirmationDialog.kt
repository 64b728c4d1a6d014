/*
 * Shows a yes/no confirmation card whenever the view model's UI state holds a pending request, and
 * nothing while that request is null. The request carries a message resource and its own decline
 * and confirm actions, which the buttons call. Each button also clears the request through
 * showConfirmation(null), which is what hides the card.
 */
package com.dalrevo.companion.ui.screen.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrevo.companion.R
import kotlinx.coroutines.launch

@Composable
fun ConfirmationDialog(
    modifier: Modifier = Modifier,
    model: ConfirmationDialogViewModel = viewModel()
) {
    // This scope belongs to ConfirmationDialog itself, not to the Card, so hiding the card does
    // not cancel a confirm action launched here.
    val scope = rememberCoroutineScope()
    // collectAsState re-runs this composable on each new state, so clearing the request removes
    // the card on the next recomposition.
    val dialog = model.uiState.collectAsState().value

    // A null request means no card is composed. The non-null request is captured as it by both
    // buttons, so they keep acting on this request even after the state is cleared.
    dialog.showConfirmDialog?.let {
        Card(
            modifier = modifier
                .width(256.dp),
            shape = MaterialTheme.shapes.extraLarge,
            colors = CardDefaults.cardColors()
        ) {
            Column(
                modifier = Modifier
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.Bottom),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(it.msg),
                    style = MaterialTheme.typography.bodyMedium
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    verticalAlignment = Alignment.Top
                ) {
                    // Here the decline action runs directly on the click, before the request is
                    // cleared, while confirm is launched in a coroutine only after clearing.
                    OutlinedButton(onClick = {
                        it.onDecline()
                        model.showConfirmation(null)
                    }) {
                        Text(stringResource(R.string.no_dialog))
                    }

                    Button(onClick = {
                        // Hide the dialog first, then run the confirmed command.
                        model.showConfirmation(null)
                        scope.launch { it.onConfirm() }
                    }) {
                        Text(stringResource(R.string.yes_dialog))
                    }
                }
            }
        }
    }
}
