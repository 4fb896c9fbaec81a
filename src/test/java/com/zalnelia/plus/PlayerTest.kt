/*
 * Covers the player end to end after a signed-in launch: the chosen movie's embed url, host
 * blocking through the WebView's client, switching from the side list, the overlay panels, and the
 * TV disclaimer and cursor. openFirstMovie waits for the ad-block update before opening a movie so
 * that the client has hosts to load. intercepts calls that client directly with a hand-built
 * request, so no network is involved.
 */
package com.zalnelia.plus

import android.content.Context
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.net.Uri
import android.view.MotionEvent
import android.webkit.WebResourceRequest
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule val compose = createEmptyComposeRule()
    @After fun close() = TestApp.close()

    private fun waitFor(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithTextCount(text) > 0 }
    /**
     * The expected url for a movie id, following the same pattern as the movie urls Api builds.
     */
    private fun embed(id: String) = "https://cinesrc.st/embed/movie/$id?color=%2300ff66"

    /**
     * tv is passed to launch, which gives the TV layout with its disclaimer and cursor.
     */
    private fun openFirstMovie(tv: Boolean = false) = TestApp.launch(id = "MEMBER1", tv = tv).also { app ->
        waitFor("MOVIE")
        // The ad-block lists have been fetched at start before the player reads them.
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("adblock", 0)
        compose.waitUntil(15_000) { prefs.contains("adblock_last_update") }
        compose.onNodeWithText("MOVIE").performClick()
        waitFor("Paper Lanterns")
        compose.onNodeWithText("Paper Lanterns").performClick()
        compose.waitUntil(5_000) { app.loadedUrl() != null }
    }

    private fun intercepts(app: androidx.test.core.app.ActivityScenario<MainActivity>, url: String): Boolean {
        val view = app.webView()!!
        // A minimal request; only getUrl matters to the host check.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The client is read from Robolectric's shadow of the view; a null answer means the
        // request passes, which gives false.
        val answer = shadowOf(view).webViewClient.shouldInterceptRequest(view, request) ?: return false
        // A blocked answer carries an empty body.
        return answer.data.readBytes().isEmpty()
    }

    @Test fun aPosterPlaysItsItemTheListSwitchesAndAdHostsGetNothing() {
        val app = openFirstMovie()
        assertEquals(embed("1004"), app.loadedUrl())
        // Polled because the host set arrives asynchronously after the screen opens; this host is
        // blocked through its listed parent.
        compose.waitUntil(5_000) { intercepts(app, "https://x.ads.example-adnet.com/a.js") }
        // This host comes from the tracker list, and a plain http url is blocked just like https.
        assertTrue(intercepts(app, "http://metrics.example-pixel.io/p.gif"))
        // The player's own url passes, and so does the bare parent of a listed subdomain.
        assertTrue(!intercepts(app, "https://cinesrc.st/embed/movie/1004") && !intercepts(app, "https://example-adnet.com/"))

        // The second node with this title is the one in the side list; picking it loads that
        // movie's url.
        compose.onAllNodesWithText("Midnight Ledger")[1].performClick()
        compose.waitForIdle()
        assertEquals(embed("1003"), app.loadedUrl())
        compose.onNodeWithText("✕").performClick()
        compose.waitForIdle()
        assertNull(app.webView())
    }

    @Test fun thePanelsOpenOneAtATimeOverThePicture() {
        val app = openFirstMovie()
        // Reads the layer paint's filter from the View by reflection and flattens its 20 values so
        // they can be compared.
        val matrix = {
            val m = ColorMatrix()
            (ReflectionHelpers.getField<Paint>(app.webView(), "mLayerPaint").colorFilter as ColorMatrixColorFilter).getColorMatrix(m)
            m.array.toList()
        }
        val before = matrix()
        compose.onNodeWithText("COLOR").performClick()
        // The first + button moves a value from 100% to 110%, and the filter matrix must change
        // with it.
        compose.onAllNodesWithText("+")[0].performClick()
        compose.waitForIdle()
        compose.onNodeWithText("110%").assertExists()
        assertNotEquals(before, matrix())

        compose.onNodeWithText("RADIO").performClick()
        waitFor("City Beats FM")
        // Opening the radio panel closed the colour panel.
        assertEquals(0, compose.onAllNodesWithTextCount("COLOR ADJUST"))
        compose.onNodeWithText("City Beats FM").performClick()
        waitFor("NOW PLAYING")

        compose.onNodeWithText("SCORES").performClick()
        waitFor("#99")
        // Opening the scores panel closed the radio panel.
        assertEquals(0, compose.onAllNodesWithTextCount("NOW PLAYING"))
        // Each driver's latest sample, by position; the name falls back to broadcast name, acronym, number.
        val names = listOf("L NORDIN", "Max Varga", "Lewis Hale", "LEC", "#99")
        val tops = names.map { compose.onNodeWithText(it).getUnclippedBoundsInRoot().top }
        // Tops already in ascending order mean the names are listed by position.
        assertEquals(tops.sorted(), tops)
        assertEquals(0, compose.onAllNodesWithTextCount("Oscar Pike"))
    }

    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    @Config(qualifiers = "w960dp-h540dp-land")
    @Test fun onTvTheDisclaimerClosesItselfThenTheDpadCursorTapsThePage() {
        val app = openFirstMovie(tv = true)
        compose.onNodeWithText("TV CONTROLS ENABLED").assertExists()
        // The clock no longer advances on its own, so the countdown can be stepped one second at a
        // time.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Auto-closing in 5...").assertExists()
        // 1.1 seconds covers one tick of the one-second countdown.
        compose.mainClock.advanceTimeBy(1_100)
        compose.onNodeWithText("Auto-closing in 4...").assertExists()
        // Another 4.5 seconds, 5.6 in total, passes the fifth tick, and the disclaimer closes.
        compose.mainClock.advanceTimeBy(4_500)
        assertEquals(0, compose.onAllNodesWithTextCount("TV CONTROLS ENABLED"))

        val view = app.webView()!!
        val taps = mutableListOf<Triple<Int, Float, Float>>()
        // Records every touch event the cursor sends, and returning true consumes it.
        view.setOnTouchListener { _, e -> taps += Triple(e.actionMasked, e.x, e.y); true }
        // The picture box holds focus after the disclaimer closes; Right moves the cursor 40 px
        // and Centre taps.
        compose.onNode(isFocused()).performKeyInput { pressKey(Key.DirectionRight); pressKey(Key.DirectionCenter) }
        // Advances the paused clock so the tap's events are delivered.
        compose.mainClock.advanceTimeBy(100)
        // The picture, 960 less the 280 of the list by 540 at mdpi: its centre, one step right.
        val (x, y) = 680 / 2f + 40f to 540 / 2f
        // A down and an up at the same point make one tap: 340 + 40 = 380 across and 270 down.
        assertEquals(listOf(Triple(MotionEvent.ACTION_DOWN, x, y), Triple(MotionEvent.ACTION_UP, x, y)), taps)
        assertNotNull(app.loadedUrl())
    }
}
