package com.zalnelia.plus.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalnelia.plus.R
import com.zalnelia.plus.data.Api
import com.zalnelia.plus.ui.theme.*

object SectionDataStore {
    // Process-wide cache shared by every SectionScreen regardless of mode, so genres fetched once
    // are reused for all modes until the process ends.
    var genres = listOf<Api.GenreOption>()
    // Set only after a load returns, so a load that throws leaves this false and the next screen
    // launch tries again.
    var loaded = false
}

/**
 * Section screen — search bar + genre/sort filters + paginated content.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SectionScreen(
    mode: String,
    focusRequester: FocusRequester?,
    onItemClick: (SectionItem) -> Unit,
    onBack: () -> Unit,
    fetchMore: suspend (page: Int, filters: SectionFilters) -> SectionPage,
    searchFn: (suspend (query: String, page: Int, filters: SectionFilters) -> SectionPage)? =
        null,
    loadGenres: (suspend () -> List<Api.GenreOption>)? = null,
    showDiscover: Boolean = true,
) {
    // Every genre or sort change replaces the whole filters value through copy, which is what the
    // content below receives.
    var filters by remember { mutableStateOf(SectionFilters()) }
    // Updated on every keystroke from either text field, not only on the Search action, and passed
    // to the content below.
    var searchQuery by remember { mutableStateOf("") }

    // Load genres once
    LaunchedEffect(mode) {
        // The effect reruns when mode changes, but this flag stops a second fetch; an empty result
        // still counts as loaded.
        if (loadGenres != null && !SectionDataStore.loaded) {
            val genreList = loadGenres()
            // The list is stored before the flag is raised, so a true flag always has a list
            // assigned from a completed load.
            SectionDataStore.genres = genreList
            SectionDataStore.loaded = true
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(Black)) {
        // Header with search
        Column(
                modifier =
                        Modifier.fillMaxWidth()
                                .background(getMenuBg())
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Top row: Back + title + genre + sort
            if (showDiscover) {
            // The back button sits in this row, so when showDiscover is false the header has no
            // back button at all.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Back button
                TvIconButton(iconRes = R.drawable.ic_back, contentDescription = "Back", onClick = onBack)
                Spacer(modifier = Modifier.width(6.dp))

                // Genre filter (only in discover mode)
                FilterBar(
                        query = searchQuery,
                        onQueryChange = { searchQuery = it },
                        genres = SectionDataStore.genres,
                        selectedGenre = filters.genre,
                        onGenreChange = { filters = filters.copy(genre = it) },
                        selectedSort = filters.sort,
                        onSortChange = { filters = filters.copy(sort = it) }
                )

                Spacer(modifier = Modifier.width(6.dp))
            }
            }

            // Search bar
            var searchText by remember { mutableStateOf(searchQuery) }
            // Writes both the local text and the shared query, so the content sees each edit
            // immediately; the Search key re-applies the current text.
            OutlinedTextField(
                    value = searchText,
                    onValueChange = {
                        searchText = it
                        searchQuery = it
                    },
                    textStyle = TextStyle(color = Color.White, fontSize = 11.sp),
                    placeholder = {
                        Text(
                                if (showDiscover) "Search in $mode..."
                                else "Search in $mode...",
                                color = DimText,
                                fontSize = 11.sp
                        )
                    },
                    modifier = Modifier.fillMaxWidth().height(38.dp),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions =
                            KeyboardActions(
                                    onSearch = { searchQuery = searchText }
                            ),
                    leadingIcon = {
                        Icon(
                                painter = painterResource(id = R.drawable.ic_search),
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = DimText
                        )
                    },
                    trailingIcon = {
                        if (searchText.isNotEmpty()) {
                            // Clears both the local text and the shared query, so the content
                            // drops the search along with the visible text.
                            TvIconButton(iconRes = R.drawable.ic_close, contentDescription = "Clear", modifier = Modifier.size(14.dp), onClick = {
                                searchText = ""
                                searchQuery = ""
                            })
                        }
                    },
                    shape = RoundedCornerShape(10.dp),
                    colors =
                            TextFieldDefaults.colors(
                                    focusedContainerColor = Surface,
                                    unfocusedContainerColor = Surface,
                                    focusedIndicatorColor = Mint,
                                    unfocusedIndicatorColor = Border,
                                    cursorColor = Mint
                            )
            )
        }

        // Content
        SectionScreen(
                mode = mode,
                focusRequester = focusRequester,
                onItemClick = onItemClick,
                onBack = onBack,
                fetchMore = fetchMore,
                searchFn = searchFn,
                jumpLetter = null,
                loadGenres = null,
                searchQuery = searchQuery,
                filters = filters
        )
    }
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
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(NearBlack, RoundedCornerShape(10.dp))
                        .tvClickable(shape = RoundedCornerShape(10.dp), onClick = { genreMenu = true })
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // A blank id means no genre filter and shows "All Genres".
                    val genreLabel = if (selectedGenre.isNotBlank()) {
                        // A selected id not found in the list, or a genre with a null name, falls
                        // back to the generic "Genre" label.
                        genres.find { it.id == selectedGenre }?.name ?: "Genre"
                    } else "All Genres"
                    Text(genreLabel, color = Color.White, fontSize = 12.sp, maxLines = 1, modifier = Modifier.weight(1f))
                    Text("▾", color = GreyLight, fontSize = 12.sp)
                }
                // Anchored to the surrounding Box. It opens when the row is clicked and closes on
                // dismiss or after any pick.
                DropdownMenu(
                    expanded = genreMenu,
                    onDismissRequest = { genreMenu = false },
                ) {
                    // Sends an empty id, which the label logic above maps back to "All Genres".
                    DropdownMenuItem(
                        text = { Text("All Genres") },
                        onClick = {
                            onGenreChange("")
                            genreMenu = false
                        },
                    )
                    // A genre with a null name still gets an item, shown with empty text.
                    genres.forEach { g ->
                        DropdownMenuItem(
                            text = { Text(g.name ?: "") },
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
                    // Any value other than the three known ids shows "Popular", so an unknown sort
                    // looks the same as the popular one.
                    val sortLabel = when (selectedSort) {
                        "popular" -> "Popular"
                        "new" -> "Newest"
                        "top" -> "Top Rated"
                        else -> "Popular"
                    }
                    Text(sortLabel, color = Color.White, fontSize = 12.sp, maxLines = 1, modifier = Modifier.weight(1f))
                    Text("▾", color = GreyLight, fontSize = 12.sp)
                }
                // Same open and close rules as the genre menu, with its own flag, so each menu is
                // shown on its own.
                DropdownMenu(
                    expanded = sortMenu,
                    onDismissRequest = { sortMenu = false },
                ) {
                    // These ids must match the cases in the label mapping above. A new id left out
                    // there would be labelled "Popular". The order here only sets the menu order.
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
