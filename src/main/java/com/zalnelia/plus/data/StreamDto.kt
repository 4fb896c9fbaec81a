/*
 * Every field has a default, so it can be built without arguments.
 */
package com.zalnelia.plus.data

data class StreamDto(val name: String = "", val url: String = "", val type: String = "oni")
