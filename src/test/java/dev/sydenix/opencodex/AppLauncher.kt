/*
 * Starts MainActivity under Robolectric with native graphics and waits for the UI to go idle. It
 * then prints every text and editable-text value in the semantics tree and writes a PNG of the
 * window's decor view to target/app-screen.png. The compose rule sits inside StandIns in a
 * RuleChain, so StandIns is set up before the activity launches and torn down after it closes.
 */
package dev.sydenix.opencodex

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.example.MainActivity
import dev.sydenix.opencodex.ui.StandIns
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): starts MainActivity as its users start it here, lets it settle, prints the text
 * the screen shows and saves a PNG of it. Run with `mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    /**
     * Not annotated as a rule itself; it is applied only through the chain below, inside StandIns.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandIns()).around(compose)

    @Test
    fun start() {
        compose.waitForIdle()
        // The second idle wait follows a one-second real-time pause, so work the first idle check
        // did not track can post its results before the screen is read.
        Thread.sleep(1000)
        compose.waitForIdle()
        println("=== Screen text ===")
        // useUnmergedTree keeps each text on its own node instead of merged into a parent, and
        // printTexts walks each root's whole subtree depth first.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { printTexts(it) }
        val view = compose.activity.window.decorView
        // The bitmap takes the decor view's laid-out size; the class's NATIVE graphics mode is
        // what lets draw produce real pixels here.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/app-screen.png").absoluteFile
        // PNG is lossless, so the quality value 100 has no effect; use closes the stream even if
        // compress throws.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== Screenshot: $png ===")
    }

    private fun printTexts(node: SemanticsNode) {
        // Plain texts print one per line; editable text is wrapped in brackets so field contents
        // can be told apart from labels.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
        node.children.forEach { printTexts(it) }
    }
}
