/*
 * Shows a dialog body where the user edits a metrics endpoint and a database name, tests them, and
 * applies them. The caller owns every MutableState passed in, so this composable only reads and
 * writes those holders and recomposes when they change. Tests run through the supplied runTest
 * suspend function, launched in the caller's scope. Editing either field clears the last test
 * result. Apply passes the values on only when a fresh run of runTest returns true.
 */
package com.dalrevo.companion.ui.screen.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalrevo.companion.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun EndpointConfigurationDialogContent(
    endpoint: MutableState<String>,
    isTesting: MutableState<Boolean>,
    testStatus: MutableState<String?>,
    testSucceeded: MutableState<Boolean>,
    dbName: MutableState<String>,
    isValid: Boolean,
    scope: CoroutineScope,
    runTest: suspend () -> Boolean,
    onCancel: () -> Unit,
    onApply: (String, String) -> Unit
) {
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            text = stringResource(R.string.metrics_endpoint_dialog_title),
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onSurface
        )

        // Each edit clears testStatus and resets testSucceeded, so any message on screen always
        // matches the values currently typed. The field is read-only while isTesting is true.
        OutlinedTextField(
            value = endpoint.value,
            onValueChange = {
                endpoint.value = it
                testStatus.value = null
                testSucceeded.value = false
            },
            label = { Text(stringResource(R.string.metrics_endpoint_label)) },
            placeholder = { Text(stringResource(R.string.metrics_endpoint_placeholder)) },
            enabled = !isTesting.value,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )

        OutlinedTextField(
            value = dbName.value,
            onValueChange = {
                dbName.value = it
                testStatus.value = null
                testSucceeded.value = false
            },
            label = { Text(stringResource(R.string.metrics_db_name_label)) },
            placeholder = { Text(stringResource(R.string.metrics_db_name_placeholder)) },
            enabled = !isTesting.value,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )

        // A null testStatus hides the status line entirely. Otherwise, testSucceeded picks the
        // colour: primary for a success, error for anything else.
        testStatus.value?.let { status ->
            Text(
                text = status,
                style = MaterialTheme.typography.bodyMedium,
                color = if (testSucceeded.value)
                    MaterialTheme.colorScheme.primary
                else
                    MaterialTheme.colorScheme.error
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)
        ) {
            // The spinner sits to the left of the buttons because the row packs its items toward
            // the end, spaced 8dp apart.
            if (isTesting.value) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            }
            // Test launches runTest and ignores its Boolean result; the outcome reaches the screen
            // only through the state holders. Like Apply, it needs isValid and no test in
            // progress.
            TextButton(
                onClick = { scope.launch { runTest() } },
                enabled = isValid && !isTesting.value
            ) {
                Text(stringResource(R.string.action_test))
            }
            // Cancel has no enabled condition, so it can be pressed while a test is running.
            TextButton(onClick = onCancel) {
                Text(stringResource(R.string.action_cancel))
            }
            // Apply runs the test again instead of trusting an earlier result. onApply gets
            // endpoint and dbName as they read after runTest returns true; a false result applies
            // nothing and leaves the dialog open.
            TextButton(
                onClick = {
                    scope.launch {
                        if (runTest()) {
                            onApply(endpoint.value, dbName.value)
                        }
                    }
                },
                enabled = isValid && !isTesting.value
            ) {
                Text(stringResource(R.string.action_apply))
            }
        }
    }
}
