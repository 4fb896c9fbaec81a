/*
 * Launches MainActivity with no ID stored and waits for the first text to appear. It then prints
 * every text on screen and saves the window to target/screen.png. Native graphics mode is what
 * lets the decor view draw real pixels into the bitmap.
 */
package com.zalnelia.plus

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: the stand-in and MainActivity under Robolectric, with no ID stored. It waits
 * past the splash, prints the texts on the screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()
    private val texts = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)

    @Test fun start() {
        val app = TestApp.launch()
        compose.waitUntil(15_000) { compose.onAllNodes(texts).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
        println("== On screen ==")
        // The unmerged tree keeps the texts of merged nodes apart, so each one prints on its own
        // line.
        compose.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it.text) }
        val png = File("target/screen.png")
        app.onActivity {
            val view = it.window.decorView
            // The bitmap matches the decor view's size, so the PNG holds the whole window.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            png.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
        println("== Screen written to ${png.path} ==")
        // This class has no @After, so the activity is ended here by hand.
        TestApp.close()
    }
}
