/*
 * Stores per-id on/off switches in the private "features" preferences file. get tells an id that
 * was never set apart from one stored as false, and set writes through the editor.
 */
package com.zalnelia.plus.ui

import android.content.Context
import com.zalnelia.plus.ZalneLiaApp

/** The settings' feature toggles, kept in SharedPreferences so that a saved value outlives a restart. */
object FeatureStore {
    /**
     * This is a getter, so every access looks the file up again through ZalneLiaApp.instance
     * instead of keeping a reference.
     */
    private val prefs get() = ZalneLiaApp.instance.getSharedPreferences("features", Context.MODE_PRIVATE)

    /** The stored value, or null while none is stored. */
    fun get(id: String): Boolean? = prefs.run { if (contains(id)) getBoolean(id, false) else null }

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so a get
     * right afterwards already sees the new value.
     */
    fun set(id: String, value: Boolean) = prefs.edit().putBoolean(id, value).apply()
}
