/*
 * Shows a centred spinner while a coroutine in the activity's lifecycleScope prepares the app. It
 * resolves the app settings from the freshly started Koin and uses them to create the RC link,
 * which it stores on Application before starting the integration service. The outcome picks the
 * next screen, and the splash finishes itself after starting that screen.
 */
package com.dalrevo.companion.ui.screen.splash

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import com.dalrevo.companion.Application
import com.dalrevo.companion.ui.components.Spinner
import com.dalrevo.companion.ui.components.theme.UgcsCompanionTheme
import com.dalrevo.companion.ui.screen.failure.InitializationFailureActivity
import com.dalrevo.companion.ui.screen.main.MainActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import timber.log.Timber
import com.dalrevo.facade.settings.AppSettings as FacadeSettings

/**
 * The launcher: starts Koin with the application's modules, creates the RC link through the
 * integration service, then opens the main screen; a failure opens the initialization failure
 * screen with its message. Once started, a later launch in the same process goes straight on.
 */
class SplashActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The spinner is set before the launch, so it shows while initialisation suspends.
        setContent {
            UgcsCompanionTheme {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Spinner()
                }
            }
        }

        lifecycleScope.launch {
            val next = try {
                // Koin's global context serves as the guard: the link creation and the service
                // start sit inside it, so they are not repeated while Koin exists.
                if (GlobalContext.getOrNull() == null) {
                    val koin = startKoin {
                        androidContext(this@SplashActivity.applicationContext)
                        modules(Application.modules)
                    }.koin
                    // Needs the settings from the Koin started just above, so it comes after
                    // startKoin; the link is stored before the integration service is started.
                    Application.rcLink = Application.integrationService.createRcLink(
                        applicationContext,
                        koin.get<FacadeSettings>(),
                        emptyList()
                    )
                    Application.integrationService.start()
                }
                Intent(this@SplashActivity, MainActivity::class.java)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling lifecycleScope, as when the activity is destroyed,
                // stops the coroutine instead of being reported as an initialisation failure.
                throw e
            } catch (e: Throwable) {
                Timber.e(e, "Initialization failed.")
                // A null localizedMessage falls back to the exception's toString, so the failure
                // screen always gets some text.
                InitializationFailureActivity.createIntent(this@SplashActivity, e.localizedMessage ?: e.toString())
            }
            startActivity(next)
            // Finishing drops the splash from the back stack, so going back from the next screen
            // does not return to it.
            finish()
        }
    }
}
