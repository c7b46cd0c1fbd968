/*
 * A launcher rather than a check: it has no assertions. The host rule can add a folder's WAV files
 * as songs through StubMediaStore before the compose rule starts MainActivity. start() then
 * optionally switches NavBus.tab and waits for the UI to go idle. It walks the semantics tree,
 * printing each text, and draws the window's decor view into an ARGB bitmap that it writes as PNG.
 */
package com.zalvilin.player432

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: Robolectric runs the app as Android would (Player432App, then MainActivity) with the
 * host's part in place, prints the text on the screen and saves target/screen.png.
 * -Dmusic=DIR serves DIR's .wav files as the device's songs; -Dtab=SETTINGS (any AppTab) opens a tab.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    @get:Rule(order = 0) val host = HostRule {
        // Without -Dmusic nothing is added. A missing folder makes listFiles return null, which
        // also adds nothing. Files are sorted by path, so songs are added in name order.
        System.getProperty("music")?.let { dir ->
            File(dir).listFiles { f -> f.extension == "wav" }?.sorted()?.forEach {
                // The title is the file name without .wav; the artist and album are fixed.
                stubs.StubMediaStore.addAudio(it, it.nameWithoutExtension, "Unknown artist", "Unknown album")
            }
        }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The name is upper-cased, so "settings" works as well. A name that is not an AppTab makes
        // valueOf throw. The change is made on the UI thread.
        System.getProperty("tab")?.let { t -> rule.runOnUiThread { NavBus.tab = AppTab.valueOf(t.uppercase()) } }
        rule.waitForIdle()
        // A depth-first walk that prints a node's texts before its children's.
        fun print(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
            node.children.forEach { print(it) }
        }
        println("---- screen ----")
        // The unmerged tree keeps each text on its own node instead of merged into its parents, so
        // every line is printed separately.
        print(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        val out = File("target/screen.png")
        // Drawing happens on the UI thread. The NATIVE graphics mode makes the bitmap hold real
        // pixels, sized by the 400×800 dp screen in the Config qualifiers.
        rule.runOnUiThread {
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("---- screenshot: ${out.absolutePath} ----")
    }
}
