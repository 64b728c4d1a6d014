/*
 * Checks that a dialog requested through ShowDialog in a single composition stays in DialogHost
 * until DialogController.hideDialog is called. The request is never repeated.
 */
package com.dalrevo.companion.ui.components.dialog

import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.dalrevo.companion.ui.components.theme.UgcsCompanionTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DialogControllerTest {

    @get:Rule
    val compose = createComposeRule()

    @Test
    fun dialogAskedForOnceStaysUntilHidden() {
        val controller = DialogController()
        compose.setContent {
            UgcsCompanionTheme {
                // Asked for in one composition only, as the top bar does on a tap.
                var requested by remember { mutableStateOf(true) }
                if (requested) {
                    ShowDialog(controller, DialogType.BatteryInfo) { modifier -> Text("Battery set", modifier) }
                    // Clearing the flag in the same composition means ShowDialog is never composed
                    // again. The text that stays visible therefore comes from the controller
                    // alone.
                    requested = false
                }
                DialogHost(controller = controller)
            }
        }

        compose.onNodeWithText("Battery set").assertExists()
        // hideDialog is called outside composition. The next assertion waits for idle, so the host
        // has recomposed by then.
        controller.hideDialog()
        compose.onNodeWithText("Battery set").assertDoesNotExist()
    }
}
