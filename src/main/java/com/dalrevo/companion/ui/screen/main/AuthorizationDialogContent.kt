package com.dalrevo.companion.ui.screen.main

import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrevo.companion.offline.route.LoginActionManager
import com.dalrevo.companion.ui.screen.UserLoginDialog
import com.dalrevo.companion.ui.screen.UserLoginDialogViewModel

/**
 * The body of the UgCS login dialog: cancelling closes it, and a successful login repeats the
 * action that needed it.
 */
@Composable
internal fun authorizationDialogContent(model: UserLoginDialogViewModel) {
    UserLoginDialog(
        modifier = Modifier.requiredWidth(400.dp),
        onCancel = model::hide,
        onLoginSuccess = { LoginActionManager.lastCalledFunction?.invoke() },
        model = model,
    )
}
