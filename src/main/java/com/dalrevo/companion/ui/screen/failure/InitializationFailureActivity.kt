/*
 * Shows a full-screen failure page after app initialization fails, then ends the process once the
 * page is closed. Callers build the launching Intent with createIntent, which stores the message
 * under a private extra key. onCreate reads the message back and renders FailureScreen inside the
 * app theme with the status bar hidden. Pressing OK calls finish, and the resulting onDestroy
 * exits the process unless the destroy is only a configuration change.
 */
package com.dalrevo.companion.ui.screen.failure

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.components.theme.UgcsCompanionTheme
import kotlin.system.exitProcess

class InitializationFailureActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val systemUiController = rememberSystemUiController()
            // Hides the status bar for this screen; the assignment runs again whenever this
            // content block recomposes.
            systemUiController.isStatusBarVisible = false
            UgcsCompanionTheme(false) {
                // getStringExtra returns null when the extra is absent, and that null is passed on
                // explicitly.
                FailureScreen(errorMessage = intent.getStringExtra(ERROR_MESSAGE))
            }
        }
    }

    /**
     * This runs on every destroy; recreation after a configuration change keeps the process.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Ends the whole process once this screen is closed.
        if (!isChangingConfigurations) exitProcess(0)
    }

    /**
     * The default value applies only when the argument is omitted. onCreate always passes one, so
     * a missing extra arrives as null and is shown as "Unknown error." instead of the default.
     */
    @Composable
    fun FailureScreen(errorMessage: String? = "Initialization error") {
        Column(
            modifier = Modifier
                .fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(id = R.string.initialization_failure),
                color = Color.Red,
                fontSize = 24.sp,
            )
            Text(
                text = errorMessage ?: "Unknown error.",
                modifier = Modifier
                    .padding(30.dp)
                    .width(600.dp),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(5.dp),
                horizontalArrangement = Arrangement.SpaceAround,
                verticalAlignment = Alignment.Bottom
            ) {
                // finish() is the only exit offered here; the destroy it triggers reaches
                // onDestroy, which terminates the process.
                TextButton(onClick = { finish() }, colors = ButtonDefaults.buttonColors(Color.Transparent),) {
                    Text(stringResource(id = R.string.ok), modifier = Modifier.padding(10.dp))
                }
            }
        }
    }

    companion object {
        /**
         * The same key is written by createIntent and read in onCreate, so both must use this
         * constant.
         */
        private const val ERROR_MESSAGE = "ERROR_MESSAGE"

        fun createIntent(context: Context, errorMessage: String): Intent {
            val intent = Intent(context, InitializationFailureActivity::class.java)
            intent.putExtra(ERROR_MESSAGE, errorMessage)
            return intent
        }
    }
}
