package com.dalrevo.companion

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: runs the app under Robolectric from its launcher to the main screen,
 * with the drone SDK stand-in connecting its aircraft, lets it run a few seconds, prints the texts
 * on the screen and writes a screenshot to target/main-screen.png. Not a test (no Test suffix):
 * `mvn test -Dtest=StartLauncher` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
class StartLauncher {

    @get:Rule
    val app = AppStart()

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val main = app.startMain()
        app.run(3_000)
        compose.waitForIdle()

        val texts = compose.onAllNodes(isRoot().not(), useUnmergedTree = true).fetchSemanticsNodes().mapNotNull { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
                ?: node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "[$it]" }
        }
        println("Main screen:\n" + texts.filter { it.isNotBlank() }.joinToString("\n") { "  $it" })

        val screenshot = File("target/main-screen.png")
        val view = main.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        screenshot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${screenshot.absolutePath}")
    }
}
