/*
 * Constants for three remote API base URLs, plus the app's display name and credit line.
 */
package com.zalnelia.plus.data

object Config {
    const val LEGACY_API  = "https://legacy-api.example"

    const val LIVETV_API  = "https://livetv-api.example"

    const val FAPI_API    = "https://sports-api.example"

    const val APP_NAME    = "ZALNELIA+"
    const val APP_BY      = "By Jane Doe"
}
