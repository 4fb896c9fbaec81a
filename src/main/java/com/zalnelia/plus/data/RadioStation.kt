/*
 * Station record: group defaults to "Radio" and logo may be null.
 */
package com.zalnelia.plus.data

data class RadioStation(
    val id: String,
    val name: String,
    val url: String,
    val group: String = "Radio",
    val logo: String? = null,
)
