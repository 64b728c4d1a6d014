/*
 * Draws the server-list dialog by handing its content to ShowDialog under DialogType.ServerList,
 * and applies the modifier ShowDialog passes in to the surface. It collects two flows from the
 * ConnectionViewModel: the discovered servers and the connection state. The list and the connected
 * mark therefore follow both flows while the dialog is open. A row counts as connected when its
 * host equals the peer address of a Connected state. Connect hands that server to model.connect,
 * and Close asks the same controller to hide the dialog.
 */
package com.dalrevo.companion.ui.screen.topbar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.components.dialog.DialogController
import com.dalrevo.companion.ui.components.dialog.DialogType
import com.dalrevo.companion.ui.components.dialog.ShowDialog
import com.dalrevo.companion.ui.viewmodels.ConnectionViewModel
import org.koin.compose.koinInject
import ucs.vsm.sdk.ConnectionState

/**
 * Opens the list of the UgCS servers found on the network: each with its address and version,
 * the connected one marked, the others with a Connect button.
 */
@Composable
fun ShowServerListDialog(
    model: ConnectionViewModel,
    controller: DialogController = koinInject(),
) {
    ShowDialog(controller, DialogType.ServerList) { dialogModifier ->
        val servers by model.activeServers.collectAsState()
        val connection by model.connectionState.collectAsState()
        // Any state other than Connected gives null here, so no host matches and every row gets a
        // Connect button.
        val connectedTo = (connection as? ConnectionState.Connected)?.peer?.address

        Surface(modifier = dialogModifier.width(450.dp), shape = MaterialTheme.shapes.extraLarge) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = stringResource(R.string.available_servers),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // With an empty list only this hint shows, and the Close button below remains.
                if (servers.isEmpty()) {
                    Text(
                        text = stringResource(R.string.no_servers_found),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                servers.forEach { server ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            // A blank name falls back to the generic server label.
                            Text(
                                text = server.name.ifBlank { stringResource(R.string.ugcs_server) },
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                            // Host, two spaces, then the version text: host A with version B reads
                            // "A  <version label> B", and a null version shows the unknown-version
                            // text instead.
                            Text(
                                text = server.host + "  " + (server.version?.let { "${stringResource(R.string.version)} $it" }
                                    ?: stringResource(R.string.unknown_version)),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // Matching compares host strings only, so every listed entry whose host
                        // equals the connected peer's address is marked connected.
                        if (server.host == connectedTo) {
                            Text(
                                text = stringResource(R.string.connected),
                                color = MaterialTheme.colorScheme.primary,
                            )
                        } else {
                            // Only asks the model to connect; the mark moves to this row once
                            // connectionState reports this host as the peer.
                            TextButton(onClick = { model.connect(server) }) {
                                Text(stringResource(R.string.connect))
                            }
                        }
                    }
                }
                // Closing only hides the dialog through the controller and leaves the connection
                // as it is.
                TextButton(
                    modifier = Modifier.align(Alignment.End),
                    onClick = { controller.hideDialog() },
                ) {
                    Text(stringResource(R.string.close))
                }
            }
        }
    }
}
