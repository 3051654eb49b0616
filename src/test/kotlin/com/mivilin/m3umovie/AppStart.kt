/*
 * A runnable start-up rather than a check: it signs up a trial account, launches MainActivity
 * under Robolectric and prints the text on Home and then Explore. show walks the unmerged
 * semantics tree for every Text value and, only in native graphics mode, draws the window into a
 * PNG under target/.
 */
package com.mivilin.m3umovie

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app (not a test): the backend stand-in, a signed-in trial account, MainActivity under
 * Robolectric; prints the text of Home and Explore and, where Robolectric draws natively, saves PNGs.
 * Run it with tools/start.sh.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    /**
     * Depth-first: a node's own texts come before those of its children, so the output follows the
     * layout order.
     */
    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + n.children.flatMap { texts(it) }

    private fun show(name: String, sc: androidx.test.core.app.ActivityScenario<MainActivity>) {
        // The fixed pause lets network loads finish before idling; waitForIdle alone does not wait
        // for them.
        Thread.sleep(1500); rule.waitForIdle()
        println("===== $name (${Stub.backend.url}) =====")
        println(texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))
        // Other graphics modes do not render real pixels, so the screenshot is only taken in
        // NATIVE mode.
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") sc.onActivity { a ->
            val v = a.window.decorView
            val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
            File("target/screen-$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("(screenshot: target/screen-$name.png)")
        }
    }

    @Test fun start() {
        signUp()
        launch().use { sc ->
            rule.waitText("Que regarder aujourd'hui")
            show("home", sc)
            rule.click("Explorer")
            rule.waitText("chaînes")
            show("explore", sc)
        }
    }
}
