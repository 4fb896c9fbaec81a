/*
 * Plain JUnit tests of Api's suspend calls, run with runBlocking after TestApp.startStub. They
 * cover the catalogue lists, search split by kind, and the send, list and delete cycle of chat.
 */
package com.zalnelia.plus

import com.zalnelia.plus.data.Api
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The calls that no screen makes yet, against the stand-in. */
class ApiTest {
    /**
     * Runs in init, so every test instance has it in place before any Api call.
     */
    init { TestApp.startStub() }

    @Test fun listsAndSearchCarryTheirEmbedUrls() = runBlocking {
        val movies = Api.movies()
        assertEquals(12, movies.size)
        // Every movie url is built from its id with the same pattern, and every movie is grouped
        // under Movies; series urls add season 1, episode 1.
        assertTrue(movies.all { it.url == "https://cinesrc.st/embed/movie/${it.id}?color=%2300ff66" && it.group == "Movies" })
        val series = Api.series()
        assertTrue(series.isNotEmpty() && series.all { it.url == "https://cinesrc.st/embed/tv/${it.id}?s=1&e=1&color=%2300ff66" })
        assertTrue(Api.anime().map { it.lang }.all { it == "JP" })
        // Sorted because the order of the results is not part of the check; the same query returns
        // two movies and one series.
        assertEquals(listOf("Harbor Lights", "Iron Harbor"), Api.search("harbor", "movie").map { it.name }.sorted())
        assertEquals(listOf("Harbor Watch"), Api.search("harbor", "tv").map { it.name })
    }

    @Test fun chatMessagesAreSentListedAndDeleted() = runBlocking {
        assertTrue(Api.chatSend("Ana", "Kick-off soon"))
        // The message just sent is expected to be the last one listed.
        val sent = Api.chatMessages().last()
        assertEquals("Ana" to "Kick-off soon", sent.user to sent.text)
        assertTrue(Api.chatDelete(sent.id))
        assertFalse(Api.chatMessages().any { it.id == sent.id })
        // Text made only of whitespace is refused with false.
        assertFalse(Api.chatSend("Ana", "  "))
    }
}
