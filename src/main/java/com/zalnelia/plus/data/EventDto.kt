/*
 * Sports event record with defaults for every field, so streams is an empty list when absent.
 */
package com.zalnelia.plus.data

data class EventDto(
    val title: String = "",
    val subtitle: String = "",
    val sport: String = "",
    val start: Long = 0L,
    val duration: Int = 0,
    val homeLogo: String? = null,
    val awayLogo: String? = null,
    val streams: List<StreamDto> = emptyList()
)
