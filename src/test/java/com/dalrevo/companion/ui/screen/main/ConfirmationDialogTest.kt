package com.dalrevo.companion.ui.screen.main

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dalrevo.companion.ui.components.theme.UgcsCompanionTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfirmationDialogTest {

    @get:Rule
    val compose = createComposeRule()

    @Test
    fun noRunsNothingAndYesRunsTheCommandOnce() {
        val model = ConfirmationDialogViewModel()
        var landings = 0
        compose.setContent { UgcsCompanionTheme { ConfirmationDialog(model = model) } }

        model.showConfirmation(CommandConfirmation.Land { landings++ })
        compose.onNodeWithText("Land the aircraft?").assertExists()
        compose.onNodeWithText("No").performClick()
        compose.onNodeWithText("Land the aircraft?").assertDoesNotExist()
        assertEquals(0, landings)

        model.showConfirmation(CommandConfirmation.Land { landings++ })
        compose.onNodeWithText("Yes").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Land the aircraft?").assertDoesNotExist()
        assertEquals(1, landings)
    }
}
