/*
 * Checks home navigation after a signed-in launch: a card opens its section, Back from there
 * returns home, and Back at home asks before leaving, with STAY keeping the app open.
 */
package com.zalnelia.plus

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso.pressBack
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()
    @After fun close() = TestApp.close()

    /**
     * Waits up to 15 seconds for a node with the text, matched whole or as a substring.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodesWithTextCount(text, substring) > 0 }

    @Test fun theHeroLoadsACardOpensItsSectionAndBackAtHomeAsksBeforeLeaving() {
        TestApp.launch(id = "MEMBER1")
        // This row title appears once home has loaded.
        waitFor("• MOVIES", substring = true)

        compose.onNodeWithText("SERIES").performClick()
        waitFor("TV SERIES")
        pressBack()
        waitFor("ANIME")
        // Back closed the section rather than the app.
        assertEquals(0, compose.onAllNodesWithTextCount("TV SERIES"))

        pressBack()
        // Back at home opens the exit dialog instead of finishing.
        waitFor("Exit ZALNELIA+?")
        compose.onNodeWithText("STAY").performClick()
        compose.waitForIdle()
        // STAY dismisses the dialog, and home stays on screen.
        assertEquals(0, compose.onAllNodesWithTextCount("Exit ZALNELIA+?"))
        compose.onNodeWithText("LIVE TV").assertExists()
    }
}
