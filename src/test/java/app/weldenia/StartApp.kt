package app.weldenia

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on this machine (see README): launches MainActivity against the licence
 * stand-in, waits until the screen settles, prints its text and writes target/start.png.
 * Not part of the test suite (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.EditableText).let { listOfNotNull(it?.text) } +
            node.children.flatMap { texts(it) }

    @Test
    fun start() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        var last = emptyList<String>()
        var stableSince = System.currentTimeMillis()
        pumpUntil(30_000, stepMs = 100) {
            val now = texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            if (now != last) { last = now; stableSince = System.currentTimeMillis() }
            System.currentTimeMillis() - stableSince > 2_000
        }
        println("=== Écran affiché ===\n" + last.joinToString("\n"))
        scenario.onActivity { activity ->
            val decor = activity.window.decorView
            val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bmp))
            val out = File("target/start.png")
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("=== Capture : ${out.absolutePath} (${bmp.width}x${bmp.height}) ===")
        }
    }
}
