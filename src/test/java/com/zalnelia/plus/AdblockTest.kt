/*
 * Robolectric tests for AdblockUpdater. With nothing downloaded, loadBestList falls back to a
 * bundled list; after maybeUpdate, the two files written to filesDir take over. A second
 * maybeUpdate straight after the first makes no requests, even with the files deleted.
 */
package com.zalnelia.plus

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.zalnelia.plus.data.AdblockUpdater
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdblockTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The two files maybeUpdate writes in the app's files directory; they are deleted later to
     * show that no refetch happens.
     */
    private val lists = listOf("adblock_hosts.txt", "badger_trackers.txt").map { File(ctx.filesDir, it) }

    @Test fun withNoDownloadTheBundledListIsRead() {
        val hosts = AdblockUpdater.loadBestList(ctx)
        assertTrue("doubleclick.net" in hosts && "exoclick.com" in hosts)
        // The bundled list leaves out hosts-file placeholders such as localhost.
        assertFalse("popcash.net" in hosts || "localhost" in hosts)
    }

    @Test fun theDailyUpdateDownloadsBothListsOnce() {
        TestApp.startStub()
        runBlocking { AdblockUpdater.maybeUpdate(ctx) }
        // Each downloaded file must hold real content, more than 100 bytes.
        assertTrue(lists.all { it.length() > 100 })
        val hosts = AdblockUpdater.loadBestList(ctx)
        // Hosts without localhost entries or comments, and the block and cookieblock trackers.
        assertTrue(listOf("ads.example-adnet.com", "lp.example-landing.com", "metrics.example-pixel.io", "social.example-share.net").all { it in hosts })
        // doubleclick.net is in the bundled list but absent here, so the downloaded lists replace
        // the bundled one rather than add to it.
        assertFalse(listOf("localhost", "broadcasthost", "fonts.example-static.com", "doubleclick.net").any { it in hosts })
        // Every entry is a bare host, so no comment text or extra hosts-file columns survive the
        // parsing.
        assertFalse(hosts.any { it.contains("#") || it.contains(" ") })

        lists.forEach { it.delete() }
        // The request count must be the same before and after, so the skip does not depend on
        // whether the files exist.
        val requests = TestApp.requests().size
        runBlocking { AdblockUpdater.maybeUpdate(ctx) }
        assertEquals(requests, TestApp.requests().size)
        // The skipped update does not recreate the deleted files.
        assertFalse(lists.any { it.exists() })
    }
}
