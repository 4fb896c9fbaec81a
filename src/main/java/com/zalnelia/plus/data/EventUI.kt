/*
 * Wraps an EventDto together with its EventStatus and an end value.
 */
package com.zalnelia.plus.data

data class EventUI(
    val raw: EventDto,
    val status: EventStatus,
    val end: Long
)
