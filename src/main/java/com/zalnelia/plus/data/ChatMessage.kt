package com.zalnelia.plus.data

// ─── Chat model ──────────────────────────────────────────────────────────────

data class ChatMessage(
    val id: String,
    val user: String,
    val text: String
)
