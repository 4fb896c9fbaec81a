/*
 * Builds the set of domains to block, and refreshes its inputs from the network at most once per
 * interval. maybeUpdate downloads a hosts list and a tracker JSON into the app's files directory.
 * loadBestList reads those files, falling back to a bundled hosts asset or a built-in set. The two
 * share only file names, so a list fetched by maybeUpdate is seen on the next loadBestList call.
 * Each step catches its own exceptions, so one failed source does not stop the other.
 */
package com.zalnelia.plus.data

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Updates ad-block host lists from public GitHub sources.
 *
 * Sources used (free, public, maintained):
 * - StevenBlack/hosts  — unified hosts blocking list (ads, malware, tracking)
 * - EFForg/privacybadger — EFF tracker list (badger_trackers.txt)
 */
object AdblockUpdater {

    // Each source can be set by a JVM system property, as the README's start and the tests do.
    private val URL_ADBLOCK = System.getProperty("zalnelia.adblockUrl",
        "https://raw.githubusercontent.com/StevenBlack/hosts/master/hosts")
    private val URL_BADGER = System.getProperty("zalnelia.badgerUrl",
        "https://raw.githubusercontent.com/EFForg/privacybadger/master/src/data/seed.json")

    private const val FILE_ADBLOCK   = "adblock_hosts.txt"
    private const val FILE_BADGER     = "badger_trackers.txt"
    private const val PREF_LAST_UPDATE = "adblock_last_update"
    /**
     * 24 × 60 × 60 × 1000; the time since the stored stamp is compared against this.
     */
    private const val UPDATE_INTERVAL_MS = 86_400_000L // 24 hours

    /**
     * One client serves both downloads: a connect over 30 s or a read gap over 60 s throws, and
     * that source's catch logs it.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Load all blocked domains from local file + assets fallback.
     * Returns a unified Set<String> of all domains to block.
     */
    fun loadBestList(ctx: Context): Set<String> {
        val hosts = mutableSetOf<String>()

        // 1. Hosts blocklist (StevenBlack unified)
        try {
            val file = File(ctx.filesDir, FILE_ADBLOCK)
            // A file of 1000 bytes or less counts as missing or truncated, and the bundled asset
            // is read instead. A file written by maybeUpdate passes, since its body had over 1000
            // characters.
            val raw = if (file.exists() && file.length() > 1000) {
                file.readText()
            } else {
                ctx.assets.open(FILE_ADBLOCK).bufferedReader().use { it.readText() }
            }
            hosts.addAll(parseHosts(raw))
        } catch (_: Exception) {
            // Reached when both the file and the asset reads fail; the small built-in set then
            // stands in for the whole hosts list.
            hosts.addAll(fallback())
        }

        // 2. Privacy Badger trackers
        try {
            val badgerFile = File(ctx.filesDir, FILE_BADGER)
            // There is no asset fallback here: without a downloaded file over 100 bytes, no
            // tracker domains are added.
            if (badgerFile.exists() && badgerFile.length() > 100) {
                hosts.addAll(
                    badgerFile.readLines()
                        .map { it.trim() }
                        .filter { it.isNotBlank() && it.contains(".") && !it.startsWith("#") }
                )
            }
        } catch (_: Exception) {}

        // Domains found in both sources appear once, because both feed one set.
        return hosts
    }

    /**
     * Check and run update if >24h since last update.
     * Safe to call on every app start — cheap if not due.
     */
    suspend fun maybeUpdate(ctx: Context) = withContext(Dispatchers.IO) {
        val prefs = ctx.getSharedPreferences("adblock", Context.MODE_PRIVATE)
        val last = prefs.getLong(PREF_LAST_UPDATE, 0L)
        // A stored 0 makes the first call run. A clock set back gives a negative gap, which skips
        // the update.
        if (System.currentTimeMillis() - last < UPDATE_INTERVAL_MS) return@withContext

        // Update host blocklist
        try {
            val req = Request.Builder().url(URL_ADBLOCK).build()
            val body = client.newCall(req).execute().use { resp -> resp.body?.string() }
            // A body that is blank or 1000 characters or shorter leaves the previous file in
            // place.
            if (!body.isNullOrBlank() && body.length > 1000) {
                File(ctx.filesDir, FILE_ADBLOCK).writeText(body)
                Log.d("ADBLOCK", "Ads updated: ${body.length} bytes")
            }
        } catch (e: Exception) { Log.d("ADBLOCK", "Ads update failed: ${e.message}") }

        // Update Privacy Badger
        try {
            val req = Request.Builder().url(URL_BADGER).build()
            val body = client.newCall(req).execute().use { resp -> resp.body?.string() }
            if (!body.isNullOrBlank() && body.length > 100) {
                val domains = parseBadgerJson(body)
                if (domains.isNotBlank()) {
                    File(ctx.filesDir, FILE_BADGER).writeText(domains)
                    Log.d("ADBLOCK", "Badger updated: ${domains.lineSequence().count()} domains")
                }
            }
        } catch (e: Exception) { Log.d("ADBLOCK", "Badger update failed: ${e.message}") }

        // Stamped even when both downloads failed, so a failed attempt is not retried until the
        // interval passes again.
        prefs.edit().putLong(PREF_LAST_UPDATE, System.currentTimeMillis()).apply()
    }

    private fun parseHosts(raw: String): Set<String> {
        return raw.lineSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() && !it.startsWith("#") && !it.startsWith("!") }
            .mapNotNull { line ->
                val clean = line.substringBefore("#").substringBefore("!").trim()
                if (clean.isEmpty()) return@mapNotNull null
                val parts = clean.split(Regex("\\s+"))
                when {
                    parts.size >= 2 -> parts[1] // 0.0.0.0 domain.com
                    parts.size == 1 -> parts[0] // bare domain.com
                    else -> null
                }
            }
            .map { it.lowercase() }
            .filter { it != "localhost" && it != "localhost.localdomain" && it != "broadcasthost" && it.contains(".") }
            .toSet()
    }

    /**
     * Returns one domain per line with a trailing newline, which loadBestList reads back with
     * readLines. A missing action_map or unparsable JSON gives an empty string, so maybeUpdate
     * writes nothing.
     */
    private fun parseBadgerJson(json: String): String {
        // Extract tracker domains from Privacy Badger seed.json
        return try {
            val obj = JSONObject(json)
            val actionMap = obj.optJSONObject("action_map") ?: return ""
            val sb = StringBuilder()
            val keys = actionMap.keys()
            while (keys.hasNext()) {
                val domain = keys.next()
                val action = actionMap.optString(domain, "")
                // Only keys whose value is the string block or cookieblock are kept; any other
                // value is skipped.
                if (action == "block" || action == "cookieblock") {
                    sb.append(domain).append('\n')
                }
            }
            sb.toString()
        } catch (_: Exception) { "" }
    }

    /**
     * Used only when the hosts step throws.
     */
    private fun fallback() = setOf(
        "doubleclick.net", "googlesyndication.com", "googleadservices.com",
        "google-analytics.com", "adservice.google", "popads.net", "popcash.net",
        "propellerads.com", "adsterra.com", "exoclick.com", "hilltopads.net",
        "clickadu.com", "adcash.com", "onclickads.net", "juicyads.com",
        "trafficjunky.net", "plugrush.com", "mgid.com", "taboola.com",
        "outbrain.com", "revcontent.com", "yieldmo.com", "criteo.com",
        "adsafeprotected.com", "moatads.com", "scorecardresearch.com",
        "quantserve.com", "tynt.com"
    )
}
