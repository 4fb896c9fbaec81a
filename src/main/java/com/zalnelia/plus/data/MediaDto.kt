/*
 * Media entry record: id and name default to empty strings, and every other field is nullable.
 */
package com.zalnelia.plus.data

data class MediaDto(
    val id: String = "",
    val name: String = "",
    val lang: String? = null,
    val year: String? = null,
    val group: String? = null,
    val poster: String? = null
)
