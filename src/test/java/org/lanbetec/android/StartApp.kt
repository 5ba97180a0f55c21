/*
 * The start launcher (README): runs MainActivity under Robolectric against the replacement server,
 * lets it boot, prints the texts on screen and writes target/start.png. Not part of the test run.
 */
package org.lanbetec.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Runs under Robolectric on a 400 by 800 dp xhdpi screen with native graphics, so the view can be
 * drawn into a real bitmap.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartApp {
    /**
     * Unlike JobTest's empty rule, this one starts MainActivity itself, inside Fresh.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(TestHost.Fresh()).around(compose)

    @Test fun start() {
        // Waits up to 20 seconds for the "搜索" label as the sign that the app has booted.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("搜索")).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
        println("== texts on screen ==")
        compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
                n.children.forEach(::walk)
            }
            walk(root)
        }
        val decor = compose.activity.window.decorView
        val png = File("target/start.png")
        // Drawing runs on the UI thread; the bitmap takes the decor view's laid-out size, and the
        // file path is relative to the working directory.
        compose.runOnUiThread {
            val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bmp))
            png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("screenshot: ${png.absolutePath}")
    }
}
