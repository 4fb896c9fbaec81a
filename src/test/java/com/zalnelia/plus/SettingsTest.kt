/*
 * Drives the settings dialog end to end in a launched app. A stored ID leads home, the ANIME tab
 * is opened and the ⚙ button shows the toggles. The test checks that only enabled toggles appear,
 * that SAVE writes every toggle to FeatureStore, including ones left at their default, and that
 * CLOSE leaves the stored values as they were. It relies on TestApp to start the stub server, and
 * on close() to end the activity after each test.
 */
package com.zalnelia.plus

import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zalnelia.plus.ui.FeatureStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @After fun close() = TestApp.close()

    /**
     * Polls the semantics tree for up to 15 seconds until some node carries exactly this text;
     * counting does not fail while no such node exists yet, unlike onNodeWithText.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithTextCount(text) > 0 }

    private fun openSettings() {
        compose.onNodeWithText("⚙").performClick()
        waitFor("Prefer HD streams")
    }

    @Test fun saveStoresEveryToggleCloseDropsChangesAndAStoredValueWins() {
        TestApp.launch(id = "MEMBER1")
        waitFor("ANIME")
        compose.onNodeWithText("ANIME").performClick()
        openSettings()
        // Enabled toggles only, each at its default.
        compose.onNodeWithText("Autoplay next episode").assertExists()
        listOf("Live chat", "Accent colour", "What's new").forEach { assertEquals(0, compose.onAllNodesWithTextCount(it)) }
        assertEquals(null, FeatureStore.get("autoplay"))
        // onNodeWithText fails on more than one match, so this also proves that exactly one toggle
        // shows ON before anything is stored.
        compose.onNodeWithText("ON").assertExists()

        // Only one OFF label exists, so this click turns autoplay on; SAVE then stores it as true,
        // next to hd_default's untouched default of true.
        compose.onNodeWithText("OFF").performClick()
        compose.onNodeWithText("SAVE").performClick()
        compose.waitForIdle()
        assertEquals(0, compose.onAllNodesWithTextCount("SETTINGS"))
        assertEquals(true, FeatureStore.get("autoplay"))
        assertEquals(true, FeatureStore.get("hd_default"))

        FeatureStore.set("hd_default", false)
        openSettings()
        // Stored values win over the defaults: HD, the first row, OFF and autoplay ON.
        val top = { t: String -> compose.onNodeWithText(t).getUnclippedBoundsInRoot().top }
        // A smaller top is higher on screen, so the stored false for HD puts its OFF on the first
        // row, above autoplay's ON.
        assertTrue(top("OFF") < top("ON"))
        compose.onNodeWithText("ON").performClick()
        compose.onNodeWithText("CLOSE").performClick()
        compose.waitForIdle()
        // CLOSE dropped the click on ON, so both stored values stay as they were.
        assertEquals(true, FeatureStore.get("autoplay"))
        assertEquals(false, FeatureStore.get("hd_default"))
    }
}
