/*
 * Drives the access gate of a freshly launched app. A blank id must never reach the auth endpoint,
 * while a typed id is shown upper-cased, posted trimmed, refused, and not stored.
 */
package com.zalnelia.plus

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.zalnelia.plus.data.AuthStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GateTest {
    /**
     * The empty rule starts no activity of its own; it finds whichever one TestApp.launch starts.
     */
    @get:Rule val compose = createEmptyComposeRule()
    @After fun close() = TestApp.close()

    @Test fun aBlankIdIsIgnoredAndATypedOneIsRefusedByTheCheck() {
        TestApp.launch()
        compose.waitUntil(15_000) { compose.onAllNodesWithTextCount("ACCESS") > 0 }
        // Re-reads the request log on every call, so counts taken before and after an action can
        // be compared.
        val authCalls = { TestApp.requests().filter { it.startsWith("POST /api/auth") } }
        val before = authCalls().size

        compose.onNode(hasSetTextAction()).performTextInput("   ")
        compose.onNodeWithText("ACCESS").performClick()
        compose.waitForIdle()
        // No auth request and no error text, so a blank id is rejected before any call is made.
        assertEquals(before, authCalls().size)
        assertEquals(0, compose.onAllNodesWithTextCount("✕ Invalid ID"))

        // performTextInput appends, so the field now holds the earlier spaces followed by the new
        // text, shown upper-cased.
        compose.onNode(hasSetTextAction()).performTextInput("ab12cd ")
        compose.onNode(hasSetTextAction()).assert(hasText("   AB12CD "))
        compose.onNodeWithText("ACCESS").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithTextCount("✕ Invalid ID") > 0 }
        // The body carries the id trimmed and upper-case.
        assertEquals("""POST /api/auth {"id":"AB12CD"}""", authCalls().last())
        // A refused id leaves nothing stored, and the sign-up prompt stays on screen.
        assertNull(AuthStore(ApplicationProvider.getApplicationContext()).getId())
        compose.onNodeWithText("JOIN TO OUR SERVICE").assertExists()
    }
}
