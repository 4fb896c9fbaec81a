package com.zalnelia.plus

import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    @get:Rule val compose = createEmptyComposeRule()
    @After fun close() = TestApp.close()

    private fun waitFor(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithTextCount(text) > 0 }
    private fun requested(part: String) = TestApp.requests().any { it.startsWith("GET /api/movies?") && part in it }

    @Test fun moviesPageOnScrollAndFilterByGenreSortAndSearch() {
        TestApp.launch(id = "MEMBER1")
        waitFor("MOVIE")
        compose.onNodeWithText("MOVIE").performClick()
        waitFor("Paper Lanterns")

        // Scrolling down loads the next pages while there are more; the stand-in has three, the
        // least popular film last.
        compose.waitUntil(15_000) {
            compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeUp() }
            compose.onAllNodesWithTextCount("The Ember Code") > 0
        }
        assertTrue(requested("page=3") && !requested("page=4"))

        compose.onNode(hasSetTextAction()).performTextInput("harbor")
        compose.waitUntil(5_000) { requested("search=harbor") && compose.onAllNodesWithTextCount("Harbor", substring = true) == 2 }
        listOf("Iron Harbor", "Harbor Lights").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNode(hasSetTextAction()).performTextInput("zzz")
        waitFor("No results for \"harborzzz\"")

        compose.onNodeWithText("All Genres").performClick()
        compose.onNodeWithText("Comedy").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithTextCount("Paper Lanterns") > 0 }
        assertTrue(requested("genre=35"))
        assertEquals(0, compose.onAllNodesWithTextCount("Iron Harbor"))

        compose.onNodeWithText("Popular").performClick()
        compose.onNodeWithText("Top Rated").performClick()
        compose.waitUntil(5_000) { requested("sort=top&genre=35") && compose.onAllNodesWithTextCount("Top Rated") > 0 }
        compose.waitForIdle()
        // Rated 9.4 against 6.1: the top-rated comedy comes first.
        val first = compose.onNodeWithText("Hollow Crown Street").getUnclippedBoundsInRoot()
        val later = compose.onNodeWithText("Paper Lanterns").getUnclippedBoundsInRoot()
        assertTrue(first.top < later.top || (first.top == later.top && first.left < later.left))
    }
}
