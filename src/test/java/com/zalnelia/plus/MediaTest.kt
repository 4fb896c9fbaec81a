/*
 * Tests the movie browser: paging as the grid scrolls, then search, sort and genre combining into
 * one query. Each step is checked both on the logged movie requests and on the titles shown and
 * their order.
 */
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
    /**
     * Reading order in the grid: a higher row comes first, and on the same row the title further
     * left. If either title is missing it returns false, so a wait keeps polling.
     */
    private fun shownBefore(a: String, b: String): Boolean {
        if (compose.onAllNodesWithTextCount(a) == 0 || compose.onAllNodesWithTextCount(b) == 0) return false
        val first = compose.onNodeWithText(a).getUnclippedBoundsInRoot()
        val later = compose.onNodeWithText(b).getUnclippedBoundsInRoot()
        return first.top < later.top || (first.top == later.top && first.left < later.left)
    }
    /**
     * True when any logged movies request contains the given part, for example "page=3".
     */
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
        // Paging stops once the last page has been fetched, so no fourth page is requested.
        assertTrue(requested("page=3") && !requested("page=4"))

        compose.onNode(hasSetTextAction()).performTextInput("harbor")
        // The wait needs both the search request and exactly two titles containing Harbor.
        compose.waitUntil(5_000) { requested("search=harbor") && compose.onAllNodesWithTextCount("Harbor", substring = true) == 2 }
        listOf("Iron Harbor", "Harbor Lights").forEach { compose.onNodeWithText(it).assertExists() }
        // Sort and genre keep the query: rated 6.4 against 5.0, then the drama alone.
        compose.onNodeWithText("Popular").performClick()
        compose.onNodeWithText("Top Rated").performClick()
        // With Top Rated, the higher-rated Harbor Lights must come before Iron Harbor.
        compose.waitUntil(5_000) { requested("sort=top&search=harbor") && shownBefore("Harbor Lights", "Iron Harbor") }
        compose.onNodeWithText("All Genres").performClick()
        compose.onNodeWithText("Drama").performClick()
        // Choosing Drama adds a genre id between sort and search; the non-drama title disappears
        // and the drama stays.
        compose.waitUntil(5_000) { requested("sort=top&genre=18&search=harbor") && compose.onAllNodesWithTextCount("Iron Harbor") == 0 }
        compose.onNodeWithText("Harbor Lights").assertExists()
        // A title that does not match the search stays hidden.
        assertEquals(0, compose.onAllNodesWithTextCount("The Quiet Orbit"))

        // The text is appended to the existing query, so the search is for harborzzz, and the
        // empty state quotes it in full.
        compose.onNode(hasSetTextAction()).performTextInput("zzz")
        waitFor("No results for \"harborzzz\"")
    }
}
