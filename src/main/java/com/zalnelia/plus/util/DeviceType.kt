package com.zalnelia.plus.util

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

object DeviceType {
    fun isTv(context: Context): Boolean {
        val pm = context.packageManager
        val hasLeanback = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        val hasTouch = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
        // uiMode also carries night-mode bits, so mask to the type field before comparing with the
        // television type.
        val isTvUi = (context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
            Configuration.UI_MODE_TYPE_TELEVISION
        // Treat as TV if explicitly leanback, if UI mode is TV, or if no touchscreen exists.
        return hasLeanback || isTvUi || !hasTouch
    }
}
