package com.zalnelia.plus.data

/** Ranking row. */
data class ScoreRow(
    val position: Int,
    val driverNumber: Int,
    val driverName: String,
    val teamName: String,
    val countryCode: String?,
)
