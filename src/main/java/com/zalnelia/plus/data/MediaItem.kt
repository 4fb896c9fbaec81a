/*
 * Immutable media entry: only id, name and url are required, and every other field has a default.
 */
package com.zalnelia.plus.data

data class MediaItem(
    val id: String,
    val name: String,
    val url: String,
    val type: String = "oni",
    val lang: String = "",
    val year: String = "",
    val group: String = "",
    val poster: String? = null,
    val backdrop: String? = null,
    val logo: String? = null,
    val status: String = "online",
)
