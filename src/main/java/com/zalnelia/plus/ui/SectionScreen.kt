/*
 * Shows one catalogue section picked by `mode`: a live schedule or channel grid for "live", or a
 * paged poster grid for "movie", "series" and "anime". A `LaunchedEffect` keyed on the mode
 * fetches the first data from `Api` into remembered state. Filter-bar callbacks reload page 1, and
 * scrolling near the grid's end appends the next page. Picking any item sets `playlist` and then
 * `playing`, which brings up `PlayerScreen`. `processEvents` labels schedule entries by the
 * current time, and `FilterBar` keeps only its own menu-open flags, reporting every change back
 * through callbacks.
 */
package com.zalnelia.plus.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalnelia.plus.data.Api
import com.zalnelia.plus.data.EventDto
import com.zalnelia.plus.data.EventUI
import com.zalnelia.plus.data.MediaItem
import com.zalnelia.plus.ui.theme.Grey
import com.zalnelia.plus.ui.theme.LocalIsTv
import com.zalnelia.plus.ui.theme.Mint
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import com.zalnelia.plus.R
import com.zalnelia.plus.data.EventStatus
import com.zalnelia.plus.ui.theme.Border
import com.zalnelia.plus.ui.theme.DimText
import com.zalnelia.plus.ui.theme.GreyLight
import com.zalnelia.plus.ui.theme.NearBlack
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Singleton holder for a genre list and a loaded flag; as an `object`, its values live for the
 * whole process rather than for one composition.
 */
object SectionDataStore {
    var genres = listOf<Api.GenreOption>()
    var loaded = false
}

/**
 * Holds all screen state in `remember` slots, so it survives recomposition but not leaving the
 * composition.
 */
@Composable
fun SectionScreen(mode: String, onBack: () -> Unit) {
    // mode: "live" | "movie" | "series" | "anime"
    val isTv = LocalIsTv.current
    // Placeholder title until the mode effect sets the real one.
    var title by remember { mutableStateOf("LIVE TV") }
    var channels by remember { mutableStateOf<List<MediaItem>>(emptyList()) }
    var posters by remember { mutableStateOf<List<MediaItem>>(emptyList()) }
    var schedule by remember { mutableStateOf<List<EventUI>>(emptyList()) }
    // Starts true so the spinner shows, and the schedule toggle and filter bar stay hidden, until
    // the first fetch for the mode completes.
    var loading by remember { mutableStateOf(true) }
    // Live mode opens on the schedule view; the header button flips it to the channel grid.
    var showSchedule by remember { mutableStateOf(mode == "live") }
    // A non-null value shows the player and enables the first back handler.
    var playing by remember { mutableStateOf<MediaItem?>(null) }
    // Sidebar list handed to the player; every click handler sets it just before `playing`.
    var playlist by remember { mutableStateOf<List<MediaItem>>(emptyList()) }
    // Set from a schedule card's ended callback; a non-null value shows `MatchEndedOverlay`.
    var endedEvent by remember { mutableStateOf<EventDto?>(null) }
    var showSettings by remember { mutableStateOf(false) }

    val isMediaMode = mode == "movie" || mode == "series" || mode == "anime"
    var searchQuery by remember { mutableStateOf("") }
    // Pending debounced search; each keystroke cancels it before starting a new one.
    var searchJob by remember { mutableStateOf<Job?>(null) }

    // Media-mode state
    var currentGenre by remember { mutableStateOf("") }
    var currentSort by remember { mutableStateOf("popular") }
    var genreOptions by remember { mutableStateOf<List<Api.GenreOption>>(emptyList()) }
    // Last page already merged into `posters`; the pager asks for `currentPage + 1`.
    var currentPage by remember { mutableIntStateOf(1) }
    var hasMore by remember { mutableStateOf(false) }
    // Guards against overlapping page loads and adds a spinner row at the grid's end; search,
    // genre and sort reloads set it too.
    var loadingMore by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on `mode`, so a new mode cancels the running fetch and starts over.
    LaunchedEffect(mode) {
        loading = true
        when (mode) {
            "live" -> {
                title = "LIVE TV"
                // Schedule and channels load one after another; `loading` clears only after both
                // return.
                schedule = processEvents(Api.schedule())
                // A blank or null channel URL is built from type and id. For example, id "42" with
                // type "tmaxapp" gives the player-a URL ending "?id=42", and any other type uses
                // the player-b host. Language defaults to "EN".
                channels = Api.liveTv().map { t ->
                    MediaItem(
                        id = t.id,
                        name = t.name,
                        url = t.url?.takeIf { it.isNotBlank() } ?: if (t.type == "tmaxapp") "https://player-a.example/live/player.php?id=${t.id}" else "https://player-b.example/?id=${t.id}",
                        type = t.type,
                        lang = t.lang ?: "EN",
                        logo = t.logo,
                        status = t.status,
                    )
                }
                loading = false
            }
            "movie", "series", "anime" -> {
                // Any media mode other than movie or series is titled "ANIME".
                title = when (mode) { "movie" -> "MOVIES"; "series" -> "TV SERIES"; else -> "ANIME" }
                // Series and anime both request the "tv" genre list.
                val genreType = if (mode == "movie") "movie" else "tv"
                genreOptions = Api.genres(genreType)
                // Page 1, popular
                val res = Api.pagedPlaylist(mode, page = 1, sort = "popular", genre = "")
                posters = res.items
                hasMore = res.hasMore
                currentPage = 1
                loading = false
            }
            else -> {
                // An unrecognised mode loads nothing; the content then falls through to the media
                // grid with empty `posters` and shows "No results", with no filter bar.
                loading = false
            }
        }
    }

    // Android back handling
    BackHandler(enabled = playing != null) {
        playing = null
    }
    BackHandler(enabled = playing == null && endedEvent != null) {
        endedEvent = null
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ── Header ──────────────────────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Leaves the screen through the caller's `onBack`.
            IconButton(onClick = onBack) { Text("←") }
            Spacer(Modifier.width(6.dp))
            Text(
                text = title,
                color = Color.White,
                fontSize = if (isTv) 20.sp else 14.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 2.sp,
            )
            // Weighted spacer that pushes the settings button and schedule toggle to the right
            // edge.
            Spacer(Modifier.weight(1f))
            IconButton(onClick = { showSettings = true }) { Text("⚙") }
            // The toggle appears only in live mode and only after loading ends.
            if (mode == "live" && !loading) {
                TextButton(onClick = { showSchedule = !showSchedule }) {
                    Text(
                        text = if (showSchedule) "All Channels →" else "← Schedule",
                        color = Mint,
                        fontSize = (if (isTv) 14 else 11).sp,
                        fontWeight = FontWeight.Black,
                    )
                }
            }
        }

        // ── Filter bar ───────────────────────────────────────────────────────
        if (isMediaMode && !loading) {
            // Shown only for media modes once the first page has arrived.
            FilterBar(
                query = searchQuery,
                onQueryChange = { q ->
                    searchJob?.cancel()
                    searchQuery = q
                    // Debounce 500ms then re-fetch from server
                    searchJob = scope.launch {
                        // If another keystroke arrives within 500 ms, this job is cancelled while
                        // waiting, so only the last query is fetched. Typing "a" then "ab" quickly
                        // sends one request, for "ab".
                        delay(500)
                        // Setting this blocks the infinite-scroll pager while page 1 of the search
                        // is replaced.
                        loadingMore = true
                        currentPage = 1
                        // Captures the sort and genre current at fetch time together with the
                        // typed text `q`.
                        val r = Api.pagedPlaylist(mode, page = 1, sort = currentSort, genre = currentGenre, search = q)
                        posters = r.items
                        hasMore = r.hasMore
                        loadingMore = false
                    }
                },
                genres = genreOptions,
                selectedGenre = currentGenre,
                onGenreChange = { g ->
                    currentGenre = g
                    scope.launch {
                        // Changing genre or sort resets to page 1 with the current sort, genre and
                        // query.
                        loadingMore = true
                        currentPage = 1
                        // Passes `g` directly, so the request uses the genre just chosen together
                        // with the current sort and query.
                        val r = Api.pagedPlaylist(mode, page = 1, sort = currentSort, genre = g, search = searchQuery)
                        posters = r.items
                        hasMore = r.hasMore
                        loadingMore = false
                    }
                },
                selectedSort = currentSort,
                onSortChange = { s ->
                    currentSort = s
                    scope.launch {
                        loadingMore = true
                        currentPage = 1
                        // Passes `s` directly, with the current genre and query; the grid is
                        // replaced, not appended.
                        val r = Api.pagedPlaylist(mode, page = 1, sort = s, genre = currentGenre, search = searchQuery)
                        posters = r.items
                        hasMore = r.hasMore
                        loadingMore = false
                    }
                },
            )
        }

        // A full-screen spinner replaces all content while the mode's first fetch runs.
        if (loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Mint) }
        } else if (mode == "live" && showSchedule) {
            // ── Live schedule cards ────────────────────────────────────────
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = if (isTv) 40.dp else 14.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(if (isTv) 20.dp else 12.dp),
            ) {
                // The empty message and the loop below are independent; with no events the loop
                // draws nothing.
                if (schedule.isEmpty()) {
                    Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                        Text("No events today", color = Grey, fontSize = if (isTv) 18.sp else 14.sp)
                    }
                }
                // Builds the playlist from the tapped event's streams. Each stream's `url` field
                // becomes the id in a player URL, chosen by type as for channels. The target is
                // the first entry whose URL contains the tapped stream's url or whose name matches
                // it, otherwise the first entry. An event with no streams plays nothing.
                schedule.forEach { item ->
                    ScheduleCard(
                        item = item,
                        onWatch = { stream ->
                            val all = item.raw.streams.map { s ->
                                MediaItem(
                                    id = item.raw.title,
                                    name = s.name.ifBlank { item.raw.title },
                                    url = if (s.type == "tmaxapp") "https://player-a.example/live/player.php?id=${s.url}" else "https://player-b.example/?id=${s.url}",
                                    type = s.type,
                                )
                            }
                            val target = all.firstOrNull { it.url.contains(stream.url) || it.name == stream.name } ?: all.firstOrNull()
                            if (target != null) {
                                // The playlist is set before `playing` so the player opens with
                                // the event's full stream list.
                                playlist = all
                                playing = target
                            }
                        },
                        onEnded = { endedEvent = item.raw },
                    )
                }
                // Bottom space after the last card.
                Spacer(Modifier.height(30.dp))
            }
        } else if (mode == "live") {
            // ── Live channel grid ──────────────────────────────────────────
            val online = channels.filter { it.status != "offline" }
            // The grid lists every channel, including offline ones, but the playlist handed to the
            // player keeps only channels whose status is not "offline".
            LazyVerticalGrid(
                columns = GridCells.Fixed(if (isTv) 4 else 2),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(if (isTv) 40.dp else 14.dp),
                verticalArrangement = Arrangement.spacedBy(if (isTv) 20.dp else 10.dp),
                horizontalArrangement = Arrangement.spacedBy(if (isTv) 20.dp else 10.dp),
            ) {
                // Keys must be unique across the grid; a repeated id+name pair makes the lazy grid
                // throw.
                items(channels, key = { it.id + it.name }) { ch ->
                    ChannelCard(ch) {
                        playlist = online
                        playing = ch
                    }
                }
            }
        } else {
            // Media grid with infinite scroll
            val gridState = rememberLazyGridState()
            // Trigger loadMore when last visible item index >= posters.size - 6
            val shouldLoadMore by remember {
                // Recomputed only when the layout info or `posters` changes. The value is true
                // when the last visible index is within six of the end: with 40 posters, index 34
                // or higher triggers it.
                derivedStateOf {
                    val last = gridState.layoutInfo.visibleItemsInfo.lastOrNull()
                    last != null && last.index >= posters.size - 6
                }
            }
            // Re-keyed on each input, so paging is checked again after every load. A non-blank
            // search turns paging off, so search results stay at page 1.
            LaunchedEffect(shouldLoadMore, hasMore, loadingMore, searchQuery) {
                if (shouldLoadMore && hasMore && !loadingMore && searchQuery.isBlank()) {
                    loadingMore = true
                    // The fetch runs in the screen's scope: setting loadingMore re-keys this
                    // effect, and cancelling the fetch here would end paging.
                    scope.launch {
                        val next = currentPage + 1
                        // Next-page requests send no search text, consistent with paging running
                        // only when the query is blank.
                        val r = Api.pagedPlaylist(mode, page = next, sort = currentSort, genre = currentGenre)
                        // New items are appended; they must not repeat an id already loaded,
                        // because the grid below keys on `id`.
                        posters = posters + r.items
                        hasMore = r.hasMore
                        currentPage = next
                        loadingMore = false
                    }
                }
            }
            // Shares `gridState` with the `shouldLoadMore` check so scrolling position drives
            // paging.
            LazyVerticalGrid(
                columns = GridCells.Fixed(if (isTv) 5 else 3),
                modifier = Modifier.fillMaxSize(),
                state = gridState,
                contentPadding = PaddingValues(if (isTv) 40.dp else 12.dp),
                verticalArrangement = Arrangement.spacedBy(if (isTv) 22.dp else 14.dp),
                horizontalArrangement = Arrangement.spacedBy(if (isTv) 18.dp else 10.dp),
            ) {
                // The message spans a full row; the text depends on whether a search is active.
                if (posters.isEmpty()) {
                    item(
                        span = { GridItemSpan(maxLineSpan) },
                    ) {
                        Text(if (searchQuery.isBlank()) "No results" else "No results for \"$searchQuery\"", color = Color.White)
                    }
                }
                // Keys by id alone, so ids must be unique across every page loaded.
                items(posters, key = { it.id }) { p ->
                    PosterCard(p) {
                        // The player receives the posters loaded at click time, not pages fetched
                        // later.
                        playlist = posters
                        playing = p
                    }
                }
                // A full-width spinner row shows while any page or reload fetch is running.
                if (loadingMore) {
                    item(
                        span = { GridItemSpan(maxLineSpan) },
                    ) {
                        CircularProgressIndicator(color = Mint)
                    }
                }
            }
        }
    }

    // ── Player overlay ──────────────────────────────────────────────────
    playing?.let { sel ->
        PlayerScreen(
            item = sel,
            sidebarItems = playlist,
            onClose = { playing = null },
        )
    }
    // Emitted after the player, and cleared by its own callback or by back once no player is
    // showing.
    endedEvent?.let { ev ->
        MatchEndedOverlay(ev) { endedEvent = null }
    }
    // The settings panel is emitted last and closes through its callback.
    if (showSettings) {
        SettingsPanel { showSettings = false }
    }
}

/**
 * Turns raw events into UI rows with a status and end time, drops stale ones, and orders the rest
 * for the schedule list.
 */
private fun processEvents(raw: List<EventDto>): List<EventUI> {
    // Read once, so every event is judged against the same instant.
    val now = System.currentTimeMillis()
    return raw.mapNotNull { event ->
        val endMs = event.start + (event.duration * 60_000L)
        // Ended events stay listed for 30 minutes after they finish.
        val bufferMs = 30 * 60_000L
        // Durations are minutes. An event starting at 10:00 lasting 90 minutes ends at 11:30: it
        // is LIVE at 11:00, ENDED at 11:45, and dropped from 12:00 on. The sort then groups rows
        // by the enum's declaration order and, within a status, by start time.
        val status = when {
            now < event.start -> EventStatus.UPCOMING
            now < endMs -> EventStatus.LIVE
            now < endMs + bufferMs -> EventStatus.ENDED
            else -> null
        } ?: return@mapNotNull null
        // The computed end time is stored so cards need not recompute it.
        EventUI(event, status, endMs)
    }.sortedWith(compareBy<EventUI> { it.status.ordinal }.thenBy { it.raw.start })
}

/** Horizontal filter bar with genre dropdown + sort toggle. */
@Composable
private fun FilterBar(
        query: String,
        onQueryChange: (String) -> Unit,
        genres: List<Api.GenreOption>,
        selectedGenre: String,
        onGenreChange: (String) -> Unit,
        selectedSort: String,
        onSortChange: (String) -> Unit,
) {
    // Open flags are local to the bar; selections go straight to the parent callbacks.
    var genreMenu by remember { mutableStateOf(false) }
    var sortMenu by remember { mutableStateOf(false) }

    Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
    ) {
        // Search bar row
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = Color.White, fontSize = 13.sp),
            placeholder = { Text("Search...", color = DimText, fontSize = 13.sp) },
            leadingIcon = {
                Icon(
                    painter = painterResource(id = R.drawable.ic_search),
                    contentDescription = null,
                    tint = DimText
                )
            },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = NearBlack,
                unfocusedContainerColor = NearBlack,
                focusedIndicatorColor = Mint,
                unfocusedIndicatorColor = Border,
                cursorColor = Mint
            ),
        )

        Spacer(modifier = Modifier.height(8.dp))

        // Genre / Sort dropdowns row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Genre dropdown
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                // The whole row is the tap target for opening the genre menu.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(NearBlack, RoundedCornerShape(10.dp))
                        .tvClickable(shape = RoundedCornerShape(10.dp), onClick = { genreMenu = true })
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // An empty selection reads "All Genres". A selected id missing from the list
                    // falls back to "Genre", for example before the genre list has arrived.
                    val genreLabel = if (selectedGenre.isNotBlank()) {
                        // A selected id not found in the list falls back to the generic "Genre"
                        // label.
                        genres.find { it.id == selectedGenre }?.name ?: "Genre"
                    } else "All Genres"
                    Text(genreLabel, color = Color.White, fontSize = 12.sp, maxLines = 1, modifier = Modifier.weight(1f))
                    Text("▾", color = GreyLight, fontSize = 12.sp)
                }
                DropdownMenu(
                    expanded = genreMenu,
                    onDismissRequest = { genreMenu = false },
                ) {
                    // Sends an empty id, which the parent treats as no genre filter.
                    DropdownMenuItem(
                        text = { Text("All Genres") },
                        onClick = {
                            onGenreChange("")
                            genreMenu = false
                        },
                    )
                    // Each option reports its id, not its display name, and closes the menu.
                    genres.forEach { g ->
                        DropdownMenuItem(
                            text = { Text(g.name) },
                            onClick = {
                                onGenreChange(g.id)
                                genreMenu = false
                            },
                        )
                    }
                }
            }

            // Sort dropdown
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(NearBlack, RoundedCornerShape(10.dp))
                        .tvClickable(shape = RoundedCornerShape(10.dp), onClick = { sortMenu = true })
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The ids here must match those offered in the menu below; any unknown id is
                    // labelled "Popular".
                    val sortLabel = when (selectedSort) {
                        "popular" -> "Popular"
                        "new" -> "Newest"
                        "top" -> "Top Rated"
                        else -> "Popular"
                    }
                    Text(sortLabel, color = Color.White, fontSize = 12.sp, maxLines = 1, modifier = Modifier.weight(1f))
                    Text("▾", color = GreyLight, fontSize = 12.sp)
                }
                DropdownMenu(
                    expanded = sortMenu,
                    onDismissRequest = { sortMenu = false },
                ) {
                    // Offers exactly three sort ids, which the parent passes unchanged to
                    // `Api.pagedPlaylist`.
                    listOf("popular" to "Popular", "top" to "Top Rated", "new" to "Newest").forEach { (id, label) ->
                        DropdownMenuItem(
                            text = { Text(label) },
                            onClick = {
                                onSortChange(id)
                                sortMenu = false
                            },
                        )
                    }
                }
            }
        }
    }
}
