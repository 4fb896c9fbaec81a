/*
 * Keeps one ID string under "unf_id" in the private "sh_prefs" preferences. Writes apply
 * asynchronously, and getId returns null before any save or after clear.
 */
package com.zalnelia.plus.data

import android.content.Context
import android.content.SharedPreferences

// ── Auth — UNF ID ─────────────────────────────────────────────────────────────
class AuthStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("sh_prefs", Context.MODE_PRIVATE)
    fun saveId(id: String) = prefs.edit().putString("unf_id", id).apply()
    fun getId(): String? = prefs.getString("unf_id", null)
    fun clear() = prefs.edit().remove("unf_id").apply()
}
