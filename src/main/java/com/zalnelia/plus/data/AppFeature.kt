/*
 * Immutable feature record; type, enabled and default take the values declared here when omitted.
 */
package com.zalnelia.plus.data

data class AppFeature(
    val id      : String,
    val label   : String,
    val icon    : String,
    val type    : String  = "toggle",
    val enabled : Boolean = true,
    val default : Boolean = false
)
