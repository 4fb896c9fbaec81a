/*
 * Three phases an event can be in: LIVE, UPCOMING or ENDED.
 */
package com.zalnelia.plus.data

enum class EventStatus { LIVE, UPCOMING, ENDED }
