package com.zalnelia.plus.ui

import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.zalnelia.plus.data.Api
import com.zalnelia.plus.data.EventDto
import com.zalnelia.plus.data.EventUI
import com.zalnelia.plus.data.MediaItem
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Section screen: holds the screen's state and reacts to search, genre and
// sort changes by restarting the matching feed.
@Composable
fun SectionScreen(
    mode: String,
    onMenuToggle: () -> Unit,
    onEpgSelect: (EpgSelectEvent) -> Unit = {}
) {
    val context = LocalContext.current
    val scope   = rememberCoroutineScope()

    var title by remember {
        mutableStateOf(
            when (mode) {
                "movies" -> "טאב סרטים"
                "series" -> "טאב סדרות"
                "kids"   -> "ילדים"
                "sport"  -> "ספורט"
                else     -> "סרטים"
            }
        )
    }

    // Live TV states
    var channels by remember { mutableStateOf<List<MediaItem>>(emptyList()) }
    var schedule by remember { mutableStateOf<List<EventUI>>(emptyList()) }
    var loading  by remember { mutableStateOf(true) }
    var showSchedule by rememberSaveable { mutableStateOf(false) }

    // Player states
    var playing      by remember { mutableStateOf(MediaItem("", "")) }
    var playlist by remember { mutableStateOf(listOf<MediaItem>()) }
    var endedEvent   by remember { mutableStateOf<EventDto?>(null) }
    var showSettings by remember { mutableStateOf(false) }

    // Poster feed states
    var posters      by remember { mutableStateOf<List<MediaItem>>(emptyList()) }
    var searchQuery  by rememberSaveable(mode) { mutableStateOf("") }
    var searchJob    by remember { mutableStateOf<Job?>(null) }
    var currentGenre by rememberSaveable(mode) { mutableStateOf("") }
    var currentSort  by rememberSaveable(mode) { mutableStateOf("popularity.desc") }
    var genreOptions by remember { mutableStateOf<List<Api.GenreOption>>(posterGenresFor(mode)) }
    var currentPage  by remember { mutableIntStateOf(1) }
    var hasMore      by remember { mutableStateOf(true) }
    var loadingMore  by remember { mutableStateOf(false) }

    // Load data on mode/playing change
    LaunchedEffect(mode, playing) {
        Analytics.sectionOpened(mode)
        loading   = true
        posters   = emptyList()
        currentPage = 1
        hasMore   = true
        // These overwrite any sort and genre restored by rememberSaveable, so each run starts from
        // the defaults.
        currentSort = "popularity.desc"
        currentGenre = ""

        try {
            if (mode == "live") {
                val liveData = Api.channels()
                channels = liveData.first
                schedule = liveData.second
            } else if (playing.url.isEmpty() || mode != playing.player) {
                genreOptions = Api.genres(mode)
                val first = Api.browse(mode, sort = currentSort, genre = currentGenre, page = 1)
                posters   = first.items
                hasMore   = first.hasMore
            }
        } catch (e: Exception) {
            // Failures are recorded and not rethrown, so the lists keep whatever value they had
            // when the call failed.
            Analytics.recordException(e)
        }
        // Reached on success and on failure, so the loading flag never stays set.
        loading = false
    }

    // Search debounce for posters
    fun onSearchQueryChange(q: String) {
        searchQuery = q
        // Cancels the pending debounced search so only the latest query can write posters.
        searchJob?.cancel()
        if (q.isBlank()) {
            scope.launch {
                loadingMore = true
                posters = Api.browse(mode, sort = currentSort, genre = currentGenre, page = 1).items
                currentPage = 1
                hasMore = true
                loadingMore = false
            }
            return
        }
        // A single-character query starts no search and leaves the current posters in place.
        if (q.length >= 2) {
            searchJob = scope.launch {
                // Each new query within 350 ms cancels this job, so only a pause in typing reaches
                // the search call.
                delay(350)
                posters = Api.search(mode, q)
                // Search results are not paged, so this turns pagination off.
                hasMore = false
            }
        }
    }

    // Genre click handler
    fun onGenreChange(g: String) {
        currentGenre = g
        scope.launch {
            loadingMore = true
            posters = Api.browse(mode, sort = currentSort, genre = g, page = 1).items
            currentPage = 1
            hasMore = true
            loadingMore = false
        }
    }

    // Sort click handler
    fun onSortChange(s: String) {
        currentSort = s
        scope.launch {
            loadingMore = true
            posters = Api.browse(mode, sort = s, genre = currentGenre, page = 1).items
            currentPage = 1
            hasMore = true
            loadingMore = false
        }
    }

    // Pagination trigger
    val gridState = rememberLazyGridState()
    // derivedStateOf recomposes readers only when the boolean flips, not on every scroll frame.
    val shouldLoadMore by remember {
        derivedStateOf {
            val last = gridState.layoutInfo.visibleItemsInfo.lastOrNull()
            // With 20 items, a visible last index of 19 gives true; an empty grid gives false.
            last != null && last.index >= gridState.layoutInfo.totalItemsCount - 1
        }
    }

}
