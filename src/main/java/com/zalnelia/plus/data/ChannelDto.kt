/*
 * Channel record whose fields all have defaults, so status is "online" and type is "oni" unless
 * given.
 */
package com.zalnelia.plus.data

data class ChannelDto(
    val name: String = "",
    val id: String = "",
    val url: String? = null,
    val lang: String? = null,
    val status: String = "online",
    val category: String? = null,
    val logo: String? = null,
    val type: String = "oni"
)
