/*
 * Checks where the app goes at start. With no ID, the splash, known by its logo, hands over to the
 * join gate. With a stored ID, it reaches the home screen, whose logo is 180 dp wide on a phone
 * and 300 dp on a TV.
 */
package com.zalnelia.plus

import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.width
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    @After fun close() = TestApp.close()

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithTextCount(text) > 0
    }

    @Test fun withoutIdTheSplashLeadsToTheGate() {
        TestApp.launch()
        compose.onNodeWithContentDescription("ZALNELIA+").assertExists()
        waitFor("JOIN TO OUR SERVICE")
        compose.onNodeWithText("ACCESS").assertExists()
    }

    @Test fun aStoredIdLeadsHomeInThePhoneLayout() {
        TestApp.launch(id = "MEMBER1")
        waitFor("LIVE TV")
        // The logo's width tells the layouts apart; the same logo is 300 dp wide in the TV test
        // below.
        assertEquals(180.dp, compose.onNodeWithContentDescription("ZALNELIA+").getBoundsInRoot().width)
    }

    /**
     * The qualifiers give a 960 by 540 dp landscape screen, and tv = true reports the leanback
     * feature without a touchscreen.
     */
    @Config(qualifiers = "w960dp-h540dp-land")
    @Test fun aTvGetsTheTvLayout() {
        TestApp.launch(id = "MEMBER1", tv = true)
        waitFor("LIVE TV")
        assertEquals(300.dp, compose.onNodeWithContentDescription("ZALNELIA+").getBoundsInRoot().width)
    }
}
