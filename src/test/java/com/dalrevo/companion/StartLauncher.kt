package com.dalrevo.companion

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.dalrevo.companion.datastore.PreferencesConstants
import com.dalrevo.companion.settings.CryptographyService
import com.dalrevo.companion.settings.DataStoreHciCredentialsManager
import com.dalrevo.ucs.hci.facade.IUcsHciFacade
import java.io.File
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ucs.server.UcsServerStandIn

/**
 * The README's start command: runs the app under Robolectric from its launcher to the main screen,
 * with the drone SDK stand-in connecting its aircraft and the ground-station stand-in running on
 * the loopback (the app's discovery setting points at it), lets it run a few seconds, prints the
 * texts on the screen and what the ground station received, and writes a screenshot to
 * target/main-screen.png. Not a test (no Test suffix): `mvn test -Dtest=StartLauncher` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
class StartLauncher {

    @get:Rule
    val app = AppStart()

    @get:Rule
    val compose = createAppComposeRule()

    @Test
    fun run() {
        // The example users and routes; the app's settings hold the stand-in's address and a login
        // that it knows, as a previous session would have left them.
        val server = UcsServerStandIn.fromFile(File("stubs/ucs/server/example-data.json"), "6.1.0", discoveryPort = 0)
        val context = ApplicationProvider.getApplicationContext<Application>()
        runBlocking {
            context.dataStore.edit {
                it[PreferencesConstants.ucsDiscoveryAddress] = "${InetAddress.getLoopbackAddress().hostAddress}:${server.discoveryPort}"
            }
            DataStoreHciCredentialsManager(context.dataStore, CryptographyService(context))
                .store(IUcsHciFacade.Credentials("operator", "operator-password"))
        }
        server.use {
            val main = app.startMain()
            // The system starts the service that the main screen asks for.
            app.startTransmitter(main)
            app.run(5_000)
            // The link to the ground station comes with its discovery: the telemetry follows.
            app.await { server.vehicles().any { server.telemetry(it).isNotEmpty() } }
            compose.waitForIdle()

            val texts = compose.onAllNodes(isRoot().not(), useUnmergedTree = true).fetchSemanticsNodes().mapNotNull { node ->
                node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
                    ?: node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "[$it]" }
            }
            println("Main screen:\n" + texts.filter { it.isNotBlank() }.joinToString("\n") { "  $it" })
            println("Ground station (${server.name} ${server.version}, port ${server.port}):")
            server.vehicles().forEach { println("  vehicle '$it': ${server.commands(it).size} commands, ${server.telemetry(it).size} telemetry fields") }

            val screenshot = File("target/main-screen.png")
            val view = main.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            screenshot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${screenshot.absolutePath}")
        }
    }
}
