/*
 * Wraps three backend services behind suspend functions that fetch JSON over one shared OkHttp
 * client and map it into the app's data classes. Public calls go through get or postJson, which
 * move the blocking call onto Dispatchers.IO and return the raw body text. The text is then parsed
 * with org.json opt lookups, so absent fields fall back to defaults instead of throwing. Failures
 * during a request or its parsing are caught and turned into an empty list, false, null or an
 * empty page, so callers cannot tell a network error from an empty answer. Media listings build a
 * player URL from each item id rather than reading one from the response.
 */
package com.zalnelia.plus.data

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** HTTP client for the backend workers. */
object Api {

    // Each address can be set by a JVM system property, as the README's start and the tests do.
    private val MEDIA_API = System.getProperty("zalnelia.mediaApi", "https://media-api.example")
    private val TV_API = System.getProperty("zalnelia.tvApi", "https://tv-api.example")
    private val FEATURE_API = System.getProperty("zalnelia.featureApi", "https://feature-api.example")

    /**
     * All requests share this one client and its 20-second connect, read and write limits; a call
     * that stalls past a limit throws, and the calling function's catch turns that into its
     * fallback value.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    private val jsonType = "application/json".toMediaType()

    /**
     * The URL is plain concatenation, so path must start with a slash and carry its own query
     * string. The status code is not checked, so an error body is parsed like any other. A missing
     * body yields an empty string, which JSONObject rejects, so the caller falls into its catch.
     */
    private suspend fun get(base: String, path: String): String = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(base + path).build()
        client.newCall(req).execute().use { resp -> resp.body?.string() ?: "" }
    }

    /**
     * A missing body yields "{}" here, which parses to an empty object, so optBoolean lookups such
     * as auth's valid or chatSend's ok come back false.
     */
    private suspend fun postJson(base: String, path: String, body: JSONObject): String = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(base + path)
            .post(body.toString().toRequestBody(jsonType))
            .build()
        client.newCall(req).execute().use { resp -> resp.body?.string() ?: "{}" }
    }

    /** POST /api/auth → {valid}. */
    suspend fun auth(pin: String): Boolean = try {
        // The pin travels under the key "id"; a reply that is not a JSON object throws and the
        // function answers false.
        val json = JSONObject(postJson(MEDIA_API, "/api/auth", JSONObject().put("id", pin)))
        json.optBoolean("valid", false)
    } catch (e: Exception) {
        false
    }

    /** GET /api/schedule → events with stream lists. */
    suspend fun schedule(): List<EventDto> = try {
        val json = JSONObject(get(TV_API, "/api/schedule"))
        // A missing events array counts as no events rather than an error.
        val arr = json.optJSONArray("events") ?: JSONArray()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val streams = mutableListOf<StreamDto>()
            o.optJSONArray("streams")?.let { sarr ->
                for (j in 0 until sarr.length()) {
                    // getJSONObject throws on a non-object element, and because the catch wraps
                    // the whole map, one bad entry empties the entire schedule.
                    val s = sarr.getJSONObject(j)
                    streams += StreamDto(s.optString("name"), s.optString("url"), s.optString("type", "oni"))
                }
            }
            // Missing text fields become empty strings and a missing start becomes 0; logos turn
            // blank into null so callers can test for absence.
            EventDto(
                title = o.optString("title"),
                subtitle = o.optString("subtitle"),
                sport = o.optString("sport"),
                start = o.optLong("start"),
                duration = o.optInt("duration"),
                homeLogo = o.optString("homeLogo").ifBlank { null },
                awayLogo = o.optString("awayLogo").ifBlank { null },
                streams = streams
            )
        }
    } catch (e: Exception) {
        emptyList()
    }

    /** GET /api/livetv → channel list. */
    suspend fun liveTv(): List<ChannelDto> = try {
        val json = JSONObject(get(TV_API, "/api/livetv"))
        val arr = json.optJSONArray("channels") ?: JSONArray()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Status and type fall back to "online" and "oni" only when the key is absent; an
            // empty string present in the JSON is kept as is.
            ChannelDto(
                name = o.optString("name"),
                id = o.optString("id"),
                url = o.optString("url").ifBlank { null },
                lang = o.optString("lang").ifBlank { null },
                status = o.optString("status", "online"),
                category = o.optString("category").ifBlank { null },
                logo = o.optString("logo").ifBlank { null },
                type = o.optString("type", "oni")
            )
        }
    } catch (e: Exception) {
        emptyList()
    }

    // ── Movies, series and anime ─────────────────────────────────────

    private suspend fun mediaList(
        endpoint: String,
        key: String,
        groupDefault: String,
        langDefault: String,
        type: String
    ): List<MediaItem> = try {
        // Only type "movie" gets the movie embed URL; any other type gets the tv form fixed at
        // season 1, episode 1. For example, id 123 from movies() becomes .../embed/movie/123?...,
        // while from series() it becomes .../embed/tv/123?s=1&e=1&....
        val json = JSONObject(get(MEDIA_API, "/api/$endpoint"))
        val arr = json.optJSONArray(key) ?: JSONArray()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val id = o.optString("id")
            MediaItem(
                id = id,
                name = o.optString("name"),
                url = if (type == "movie") "https://cinesrc.st/embed/movie/$id?color=%2300ff66"
                      else "https://cinesrc.st/embed/tv/$id?s=1&e=1&color=%2300ff66",
                type = "cinesrc",
                lang = o.optString("lang", langDefault),
                year = o.optString("year"),
                group = o.optString("group", groupDefault),
                poster = o.optString("poster").ifBlank { null },
                backdrop = o.optString("backdrop").ifBlank { null }
            )
        }
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * Endpoint and array key are both "movies"; the group and lang defaults apply only when an
     * item omits those fields.
     */
    suspend fun movies(): List<MediaItem> = mediaList("movies", "movies", "Movies", "ENG", "movie")

    suspend fun series(): List<MediaItem> = mediaList("series", "series", "Series", "ENG", "tv")

    /**
     * Anime uses the tv embed form and defaults lang to "JP" where series default to "ENG".
     */
    suspend fun anime(): List<MediaItem> = mediaList("anime", "anime", "Anime", "JP", "tv")

    /** A random backdrop-bearing movie for the home hero, or null. */
    suspend fun featuredMovie(): MediaItem? = try {
        // Only the first page of the popular sort is considered.
        val json = JSONObject(get(MEDIA_API, "/api/movies?page=1&sort=popular"))
        val arr = json.optJSONArray("movies") ?: JSONArray()
        val withBackdrop = mutableListOf<MediaItem>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Entries whose backdrop is missing or blank are skipped, so every candidate has a
            // non-null backdrop.
            val backdrop = o.optString("backdrop").ifBlank { null } ?: continue
            val id = o.optString("id")
            withBackdrop += MediaItem(
                id = id,
                name = o.optString("name"),
                url = "https://cinesrc.st/embed/movie/$id?color=%2300ff66",
                type = "cinesrc",
                lang = o.optString("lang", "ENG"),
                year = o.optString("year"),
                group = o.optString("group", "Movies"),
                poster = o.optString("poster").ifBlank { null },
                backdrop = backdrop
            )
        }
        // Picks uniformly among candidates; if 3 of 20 entries have backdrops, one of those 3 is
        // returned, and with none the result is null.
        if (withBackdrop.isEmpty()) null else withBackdrop.random()
    } catch (e: Exception) {
        null
    }

    // ── Features, radio, chat and scoreboard ─────────────────────────

    suspend fun features(): List<AppFeature> = try {
        val json = JSONObject(get(FEATURE_API, "/api/features"))
        val arr = json.optJSONArray("features") ?: JSONArray()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // An absent enabled flag means enabled and an absent default means false; type falls
            // back to "toggle".
            AppFeature(
                id = o.optString("id"),
                label = o.optString("label"),
                icon = o.optString("icon", "fa-solid fa-star"),
                type = o.optString("type", "toggle"),
                enabled = o.optBoolean("enabled", true),
                default = o.optBoolean("default", false)
            )
        }
    } catch (e: Exception) {
        emptyList()
    }

    suspend fun radio(): List<RadioStation> = try {
        val json = JSONObject(get(FEATURE_API, "/api/radio"))
        val arr = json.optJSONArray("stations") ?: JSONArray()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            RadioStation(
                id = o.optString("id"),
                name = o.optString("name"),
                url = o.optString("url"),
                group = o.optString("group", "Radio"),
                logo = o.optString("logo").ifBlank { null }
            )
        }
    } catch (e: Exception) {
        emptyList()
    }

    suspend fun chatMessages(): List<ChatMessage> = try {
        val json = JSONObject(get(FEATURE_API, "/api/chat"))
        val arr = json.optJSONArray("messages") ?: JSONArray()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Messages without a user are shown as "Anonymous"; a missing id becomes an empty
            // string.
            ChatMessage(o.optString("id"), o.optString("user", "Anonymous"), o.optString("text"))
        }
    } catch (e: Exception) {
        emptyList()
    }

    suspend fun chatSend(user: String, text: String): Boolean = try {
        // Success means the reply contains ok set to true; an empty or malformed reply counts as
        // failure.
        val json = JSONObject(postJson(FEATURE_API, "/api/chat", JSONObject().put("user", user).put("text", text)))
        json.optBoolean("ok", false)
    } catch (e: Exception) {
        false
    }

    /**
     * Sends a DELETE for a single chat message by id. Returns true once the
     * request completes, whatever the response; false if the request fails.
     */
    suspend fun chatDelete(id: String): Boolean = try {
        // Handled directly instead of through get or postJson because it needs a DELETE; the id is
        // appended to the query as given.
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url(FEATURE_API + "/api/chat?id=$id")
                .delete()
                .build()
            // use closes the response without reading its body, so any completed exchange, error
            // status included, gives true.
            client.newCall(req).execute().use { true }
        }
    } catch (e: Exception) {
        false
    }

    /** Latest known position + name/team per driver. */
    suspend fun scoreboard(): List<ScoreRow> = try {
        // Both endpoints return top-level arrays, not objects, and are fetched one after the
        // other; either failing empties the scoreboard.
        val positionsArr = JSONArray(get(FEATURE_API, "/api/positions"))
        val driversArr = JSONArray(get(FEATURE_API, "/api/drivers"))

        // Latest position entry per driver (positions arrive as timestamped samples).
        val latestPos = mutableMapOf<Int, JSONObject>()
        for (i in 0 until positionsArr.length()) {
            val p = positionsArr.optJSONObject(i) ?: continue
            // Samples without a driver_number read as -1 and are skipped.
            val num = p.optInt("driver_number", -1)
            if (num < 0) continue
            val existing = latestPos[num]
            // Dates are compared as strings, so the newest sample wins only when timestamps share
            // one sortable format; on equal dates the first sample seen is kept.
            if (existing == null || p.optString("date") > existing.optString("date")) {
                latestPos[num] = p
            }
        }

        val driverMap = mutableMapOf<Int, JSONObject>()
        for (i in 0 until driversArr.length()) {
            val d = driversArr.optJSONObject(i) ?: continue
            val num = d.optInt("driver_number", -1)
            // A driver number repeated in the list keeps its last entry.
            if (num >= 0) driverMap[num] = d
        }

        // One row per driver that has a position sample; drivers listed without any position are
        // left out.
        latestPos.values.map { p ->
            val num = p.optInt("driver_number", -1)
            val drv = driverMap[num]
            // A missing position becomes 99 so the row sorts last. The name falls back from
            // full_name to broadcast_name to name_acronym; if all are blank or the driver is
            // unknown, number 44 shows as "#44".
            ScoreRow(
                position = p.optInt("position", 99),
                driverNumber = num,
                driverName = drv?.optString("full_name")?.ifBlank { null }
                    ?: drv?.optString("broadcast_name")?.ifBlank { null }
                    ?: drv?.optString("name_acronym")?.ifBlank { null }
                    ?: "#$num",
                teamName = drv?.optString("team_name").orEmpty(),
                countryCode = drv?.optString("country_code")?.ifBlank { null }
            )
        }.sortedBy { it.position }
    } catch (e: Exception) {
        emptyList()
    }

    // ── Genre browsing & search ──────────────────────────────────────

    data class GenreOption(val id: String, val name: String)

    suspend fun genres(type: String): List<GenreOption> = try {
        /**
         * The type string is placed in the query as given, without encoding.
         */
        val json = JSONObject(get(MEDIA_API, "/api/genres?type=$type"))
        val arr = json.optJSONArray("genres") ?: JSONArray()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            GenreOption(o.optString("id"), o.optString("name"))
        }
    } catch (e: Exception) {
        emptyList()
    }

    suspend fun search(query: String, type: String): List<MediaItem> = try {
        // The query is form-encoded, so "star wars" is sent as star+wars.
        val q = URLEncoder.encode(query, "UTF-8")
        val json = JSONObject(get(MEDIA_API, "/api/search?q=$q&type=$type"))
        val arr = json.optJSONArray("results") ?: JSONArray()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val id = o.optString("id")
            // Only type "movie" gets the movie embed; "anime" switches the lang default to "JP",
            // and the group defaults to an empty string.
            MediaItem(
                id = id,
                name = o.optString("name"),
                url = if (type == "movie") "https://cinesrc.st/embed/movie/$id?color=%2300ff66"
                      else "https://cinesrc.st/embed/tv/$id?s=1&e=1&color=%2300ff66",
                type = "cinesrc",
                lang = o.optString("lang", if (type == "anime") "JP" else "ENG"),
                year = o.optString("year"),
                group = o.optString("group", ""),
                poster = o.optString("poster").ifBlank { null },
                backdrop = o.optString("backdrop").ifBlank { null }
            )
        }
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * hasMore tells a pager whether another page should be requested.
     */
    data class PagedResult(val items: List<MediaItem>, val hasMore: Boolean)

    /**
     * An unknown mode falls back to movie settings for path, array key and group, but still builds
     * tv embed URLs, since only "movie" selects the movie form.
     */
    suspend fun pagedPlaylist(mode: String, page: Int, sort: String, genre: String, search: String = ""): PagedResult {
        val path = when (mode) {
            "movie" -> "/api/movies"
            "series" -> "/api/series"
            "anime" -> "/api/anime"
            else -> "/api/movies"
        }
        val key = when (mode) {
            "movie" -> "movies"
            "series" -> "series"
            "anime" -> "anime"
            else -> "movies"
        }
        val type = if (mode == "movie") "movie" else "tv"
        val group = when (mode) {
            "movie" -> "Movies"
            "series" -> "Series"
            "anime" -> "Anime"
            else -> "Movies"
        }
        val langDefault = if (mode == "anime") "JP" else "ENG"
        /**
         * Page and sort go into the query as given; genre is added only when not blank, and search
         * is added form-encoded only when not blank.
         */
        val sb = StringBuilder("$path?page=$page&sort=$sort")
        if (genre.isNotBlank()) sb.append("&genre=$genre")
        if (search.isNotBlank()) sb.append("&search=").append(URLEncoder.encode(search, "UTF-8"))
        return try {
            val json = JSONObject(get(MEDIA_API, sb.toString()))
            val arr = json.optJSONArray(key) ?: JSONArray()
            val items = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                val id = o.optString("id")
                MediaItem(
                    id = id,
                    name = o.optString("name"),
                    url = if (type == "movie") "https://cinesrc.st/embed/movie/$id?color=%2300ff66"
                          else "https://cinesrc.st/embed/tv/$id?s=1&e=1&color=%2300ff66",
                    type = "cinesrc",
                    lang = o.optString("lang", langDefault),
                    year = o.optString("year"),
                    group = o.optString("group", group),
                    poster = o.optString("poster").ifBlank { null },
                    backdrop = o.optString("backdrop").ifBlank { null }
                )
            }
            // A missing total_pages is read as 1 and a missing page as the requested one; page 2
            // of 5 gives hasMore true, page 5 of 5 false, and with neither field a request for
            // page 1 gives false.
            val totalPages = json.optInt("total_pages", 1)
            val currentPage = json.optInt("page", page)
            PagedResult(items, currentPage < totalPages)
        } catch (e: Exception) {
            // A failed request returns no items and no further pages, so a pager stops instead of
            // retrying the same page.
            PagedResult(emptyList(), false)
        }
    }
}
