package com.zalnelia.plus.ui

import androidx.compose.runtime.MutableState
import com.zalnelia.plus.data.EventDto
import com.zalnelia.plus.data.EventStatus
import com.zalnelia.plus.data.EventUI

private fun genreMenuOpen(genreMenu: MutableState<Boolean>): Boolean = genreMenu.value
private fun setGenreMenuOpen(genreMenu: MutableState<Boolean>, open: Boolean) {
    genreMenu.value = open
}
private fun sortMenuOpen(sortMenu: MutableState<Boolean>): Boolean = sortMenu.value
private fun setSortMenuOpen(sortMenu: MutableState<Boolean>, open: Boolean) {
    sortMenu.value = open
}

/**
 * Drops events more than 30 minutes past their end, then sorts the rest by EventStatus declaration
 * order and then by start.
 */
private fun processEvents(raw: List<EventDto>): List<EventUI> {
    val now = System.currentTimeMillis()
    return raw.mapNotNull { event ->
        val endMs = event.start + (event.duration * 60_000L)
        // Ended events stay listed for 30 minutes after they finish.
        val bufferMs = 30 * 60_000L
        // Example: a duration of 90 gives end = start + 5,400,000 ms, and the event stays ENDED
        // until start + 7,200,000 ms.
        val status = when {
            now < event.start -> EventStatus.UPCOMING
            now < endMs -> EventStatus.LIVE
            now < endMs + bufferMs -> EventStatus.ENDED
            else -> null
        } ?: return@mapNotNull null
        EventUI(event, status, endMs)
    }.sortedWith(compareBy<EventUI> { it.status.ordinal }.thenBy { it.raw.start })
}
