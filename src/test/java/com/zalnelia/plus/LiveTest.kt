/*
 * Exercises the live area after a signed-in launch: the order and status badges of the schedule,
 * opening live and ended events, and the channel grid together with the player's own list. Each
 * test reaches the schedule through openLive; taps that play something are checked through the
 * loaded url and the presence of the WebView, both read from the scenario.
 */
package com.zalnelia.plus

import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso.pressBack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveTest {
    @get:Rule val compose = createEmptyComposeRule()
    @After fun close() = TestApp.close()

    private fun waitFor(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithTextCount(text) > 0 }
    /**
     * The top edge of the single node with this text, used to compare vertical order.
     */
    private fun top(text: String) = compose.onNodeWithText(text).getUnclippedBoundsInRoot().top

    /**
     * Opens the schedule from home and waits for the link to the channel grid, which marks it as
     * ready.
     */
    private fun openLive() = TestApp.launch(id = "MEMBER1").also {
        waitFor("LIVE TV")
        compose.onNodeWithText("LIVE TV").performClick()
        waitFor("All Channels →")
    }

    @Test fun theScheduleShowsEachEventByStatusAndOpensLiveAndEndedOnes() {
        val app = openLive()
        waitFor("Harbor Kings vs Mesa Suns")
        // Live by start, then upcoming, then ended; the event that ended over 30 minutes ago is gone.
        val order = listOf("NORTHBRIDGE", "Harbor Kings vs Mesa Suns", "Grand Prix Race", "Final: Rowe vs Klein", "LAKESIDE")
        // Every neighbouring pair is compared, so the whole list is in order.
        order.zipWithNext().forEach { (a, b) -> assertTrue("$a above $b", top(a) < top(b)) }
        assertEquals(0, compose.onAllNodesWithTextCount("OLD TOWN"))
        // Two events carry a LIVE badge, two upcoming ones show a label that starts with "IN ",
        // and one ended event is still listed.
        assertEquals(2, compose.onAllNodesWithTextCount("LIVE"))
        assertEquals(2, compose.onAllNodesWithTextCount("IN ", substring = true))
        assertEquals(1, compose.onAllNodesWithTextCount("ENDED"))

        compose.onNodeWithText("Harbor Kings vs Mesa Suns").performClick()
        // Tapping a live event's title opens the player with that event's url.
        compose.waitUntil(5_000) { app.loadedUrl() != null }
        assertEquals("https://player-b.example/?id=hk-ms", app.loadedUrl())
        pressBack()
        compose.waitForIdle()
        // Back closes the player, and the WebView is gone.
        assertNull(app.webView())

        // The first WATCH button belongs to the top event and plays its url.
        compose.onAllNodesWithText("WATCH")[0].performClick()
        compose.waitUntil(5_000) { app.loadedUrl() != null }
        assertEquals("https://player-b.example/?id=nb-ev-1", app.loadedUrl())
        pressBack()

        // An ended event shows a match-ended notice and never creates a player.
        compose.onNodeWithText("LAKESIDE").performClick()
        waitFor("MATCH ENDED")
        assertNull(app.webView())
    }

    @Test fun theChannelGridOpensOnlineChannelsWithTheOnlineOnesListed() {
        val app = openLive()
        compose.onNodeWithText("All Channels →").performClick()
        waitFor("Cinema Gold")
        // An offline channel is listed but disabled, so clicking it opens nothing.
        compose.onNodeWithText("Cinema Gold").assertIsNotEnabled().performClick()
        compose.waitForIdle()
        assertNull(app.webView())

        compose.onNodeWithText("Sports One").performClick()
        compose.waitUntil(5_000) { app.loadedUrl() != null }
        assertEquals("https://player-b.example/?id=sp1", app.loadedUrl())
        // The player's list holds the online channels only.
        assertEquals(2, compose.onAllNodesWithTextCount("News 24"))
        assertEquals(1, compose.onAllNodesWithTextCount("Kids Zone"))

        // Index 1 is the entry in the player's list. Picking it switches the stream in place, to a
        // url on another player host.
        compose.onAllNodesWithText("Arena Max")[1].performClick()
        compose.waitForIdle()
        assertEquals("https://player-a.example/live/player.php?id=arena", app.loadedUrl())
        // The close button releases the WebView just as Back does.
        compose.onNodeWithText("✕").performClick()
        compose.waitForIdle()
        assertNull(app.webView())
        // The link leads back to the schedule, which shows its events again.
        compose.onNodeWithText("← Schedule").performClick()
        waitFor("Harbor Kings vs Mesa Suns")
    }
}
