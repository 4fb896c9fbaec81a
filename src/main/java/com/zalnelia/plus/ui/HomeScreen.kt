/*
 * Builds the home screen: a featured-movie card plus four square navigation cards, arranged by one
 * of two layouts chosen from LocalIsTv. HomeScreen owns the only state, the featured item, which
 * starts null, is filled once by Api.featuredMovie and is passed down to whichever layout is
 * active. Both layouts draw the same FeaturedCard and HomeCard composables, so the loading,
 * placeholder and caption logic lives in one place. Taps never navigate here; each card only
 * reports a fixed string key to the caller's onOpen.
 */
package com.zalnelia.plus.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Satellite
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalnelia.plus.R
import com.zalnelia.plus.data.Api
import com.zalnelia.plus.data.MediaItem
import com.zalnelia.plus.ui.theme.Grey
import com.zalnelia.plus.ui.theme.LocalIsTv
import com.zalnelia.plus.ui.theme.Mint
import com.zalnelia.plus.ui.theme.NearBlack

/**
 * Home — the quadrant card menu (LIVE TV / MOVIE / SERIES / ANIME) next to a
 * featured movie backdrop fetched from [Api.featuredMovie]. On TV, the cards are
 * D-pad focusable via [tvClickable]; sizes step up for a 10-foot UI.
 */
@Composable
fun HomeScreen(onOpen: (String) -> Unit) {
    // Read once here to choose the layout; HomeCard reads the same local again to choose its own
    // sizes.
    val isTv = LocalIsTv.current
    // Null means "not loaded yet" and FeaturedCard renders that as the placeholder. The value
    // lives only in this composition, so leaving and re-entering it starts again from null and
    // fetches again.
    var featured by remember { mutableStateOf<MediaItem?>(null) }
    // The Unit key runs the fetch once per entry into composition rather than on every
    // recomposition; assigning the result recomposes whichever layout is showing.
    LaunchedEffect(Unit) { featured = Api.featuredMovie() }

    if (isTv) {
        // TV: logo top-left, featured fills the right half.
        TvHomeLayout(featured, onOpen)
    } else {
        // Phone: logo on top, featured card, then the 2x2 grid below.
        PhoneHomeLayout(featured, onOpen)
    }
}

/** Phone layout. */
@Composable
private fun PhoneHomeLayout(featured: MediaItem?, onOpen: (String) -> Unit) {
    // Vertical stack on phones: centred logo block, 16:9 featured card, then two rows of two
    // cards, all inside 24dp of black padding.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(24.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The inner column is full width so the logo and caption centre across the screen, while
        // the outer column keeps the card grid start-aligned.
        Column(horizontalAlignment = Alignment.CenterHorizontally,
               modifier = Modifier.fillMaxWidth()) {
            Image(painterResource(R.drawable.logo), contentDescription = "ZALNELIA+",
                modifier = Modifier.width(180.dp))
            Spacer(Modifier.height(6.dp))
            Text("BY JORDAN VALE", color = Grey, fontSize = 10.sp, letterSpacing = 3.sp)
        }
        Spacer(Modifier.height(28.dp))
        FeaturedCard(featured)
        Spacer(Modifier.height(24.dp))

        // Both rows use the same 14dp gap as the column, so the horizontal and vertical gaps
        // between cards match.
        Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // weight(1f) splits the row equally, so each card gets half of the row minus the
                // 14dp gap, and HomeCard's aspectRatio(1f) then makes it exactly as tall as it is
                // wide. The keys "live", "movie", "series" and "anime" are repeated in
                // TvHomeLayout, so a change here has to be made there too.
                HomeCard("LIVE TV", "SPORTS", Icons.Filled.Satellite, Modifier.weight(1f)) { onOpen("live") }
                HomeCard("MOVIE", "FILMS", Icons.Filled.Movie, Modifier.weight(1f)) { onOpen("movie") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                HomeCard("SERIES", "SHOWS", Icons.Filled.Tv, Modifier.weight(1f)) { onOpen("series") }
                HomeCard("ANIME", "JAPAN", Icons.Filled.SmartToy, Modifier.weight(1f)) { onOpen("anime") }
            }
        }
    }
}

/** TV layout. */
@Composable
private fun TvHomeLayout(featured: MediaItem?, onOpen: (String) -> Unit) {
    // Side-by-side layout for TV: the left column weighs 1 and the featured box weighs 1.2, so on
    // a 1000dp-wide row minus padding and the 48dp gap the featured card gets about 55% of the
    // remaining width.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(48.dp),
        horizontalArrangement = Arrangement.spacedBy(48.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Left column: logo on top, nav cards beneath it.
        Column(modifier = Modifier.weight(1f).fillMaxHeight(),
               verticalArrangement = Arrangement.SpaceBetween,
               horizontalAlignment = Alignment.Start) {
            // Logo block is start-aligned here, unlike the centred phone version, and scaled up to
            // 300dp.
            Column(horizontalAlignment = Alignment.Start) {
                Image(painterResource(R.drawable.logo), contentDescription = "ZALNELIA+",
                    modifier = Modifier.width(300.dp))
                Spacer(Modifier.height(10.dp))
                Text("BY JORDAN VALE", color = Grey, fontSize = 14.sp, letterSpacing = 3.sp)
            }
            // 24dp gaps instead of 14dp, matching the larger TV card contents.
            Column(verticalArrangement = Arrangement.spacedBy(24.dp), horizontalAlignment = Alignment.Start) {
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    // Same four cards and keys as the phone layout; weight(1f) again gives each
                    // card half the row.
                    HomeCard("LIVE TV", "SPORTS", Icons.Filled.Satellite, Modifier.weight(1f)) { onOpen("live") }
                    HomeCard("MOVIE", "FILMS", Icons.Filled.Movie, Modifier.weight(1f)) { onOpen("movie") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    HomeCard("SERIES", "SHOWS", Icons.Filled.Tv, Modifier.weight(1f)) { onOpen("series") }
                    HomeCard("ANIME", "JAPAN", Icons.Filled.SmartToy, Modifier.weight(1f)) { onOpen("anime") }
                }
            }
            // With SpaceBetween, this zero-height last child is pinned to the bottom, so the card
            // grid is placed with equal free space above and below it instead of being pushed to
            // the bottom edge.
            Spacer(Modifier.height(0.dp))
        }
        // Right: the featured card filling the full height.
        Box(modifier = Modifier.weight(1.2f).fillMaxHeight()) {
            // fillHeight makes the card take the full box instead of keeping a 16:9 ratio.
            FeaturedCard(featured, fillHeight = true)
        }
    }
}

/**
 * Draws the featured item as stacked layers: gradient base, optional backdrop image, darkening
 * vignette, then either a faint play icon or the caption. A null item shows only the base,
 * vignette and icon; an item without a backdrop still shows its caption over the icon.
 */
@Composable
private fun FeaturedCard(featured: MediaItem?, fillHeight: Boolean = false) {
    val shape = RoundedCornerShape(24.dp)
    // On phones the height follows the width, e.g. a 320dp-wide card is 180dp tall; on TV the
    // parent box decides both dimensions.
    val base = if (fillHeight) Modifier.fillMaxSize() else Modifier.fillMaxWidth().aspectRatio(16f / 9f)
    // clip applies the rounded corners to everything drawn inside, including the cropped backdrop
    // image.
    Box(base.clip(shape).background(
        Brush.linearGradient(listOf(NearBlack, Color(0xFF151515)))
    )) {
        // Real movie backdrop if we got one, otherwise a muted placeholder icon.
        if (featured?.backdrop != null) {
            // Drawn before the vignette so the gradient darkens the image and keeps the white
            // caption readable; Crop fills the card without letterboxing.
            AsyncImage(featured.backdrop, null,
                contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
        // Legibility vignette.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(
            0f to Color(0x1A000000), 1f to Color(0xBF000000))))
        // True both while loading (featured is null) and when the item has no backdrop, so the
        // placeholder icon covers both cases.
        if (featured?.backdrop == null) {
            Icon(Icons.Filled.PlayArrow, null, tint = Color.White.copy(alpha = 0.12f),
                modifier = Modifier.size(80.dp).align(Alignment.Center))
        }
        // No caption while featured is null.
        if (featured != null) {
            Column(Modifier.align(Alignment.BottomStart).padding(24.dp)) {
                Text(featured.name, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold,
                    lineHeight = 24.sp,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(6.dp))
                // Blank parts are dropped before joining, so a blank year with group "drama" gives
                // "DRAMA", both present give "<YEAR> • <GROUP>" upper-cased, and both blank give
                // an empty line.
                Text(listOf(featured.year, featured.group).filter { it.isNotBlank() }.joinToString(" • ").uppercase(),
                    color = Color.White.copy(alpha = 0.75f), fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.5.sp)
            }
        }
    }
}

/**
 * One square navigation tile; the caller supplies the weight through modifier, and this function
 * adds the square ratio, background and click handling.
 */
@Composable
private fun HomeCard(title: String, sub: String, icon: ImageVector,
                     modifier: Modifier = Modifier, onClick: () -> Unit) {
    val isTv = LocalIsTv.current
    // The caller's modifier comes first so its weight fixes the width before aspectRatio derives
    // the height; the same 20dp rounded shape is given to both the background and tvClickable.
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .background(NearBlack, RoundedCornerShape(20.dp))
            .tvClickable(RoundedCornerShape(20.dp), onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Icon size, spacing and text sizes all step up together on TV, e.g. a 52dp icon and
            // 20sp title instead of 34dp and 13sp.
            Icon(icon, null, tint = Mint, modifier = Modifier.size(if (isTv) 52.dp else 34.dp))
            Spacer(Modifier.height(if (isTv) 14.dp else 10.dp))
            Text(title, color = Color.White, fontSize = if (isTv) 20.sp else 13.sp,
                fontWeight = FontWeight.Black, letterSpacing = 2.5.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(4.dp))
            Text(sub, color = Grey, fontSize = if (isTv) 12.sp else 9.sp,
                fontWeight = FontWeight.SemiBold, letterSpacing = 1.5.sp)
        }
    }
}
