package com.c0x12c.client.response

/**
 * A terminal as the page sees it; [exitCode] is null while its shell runs.
 */
data class TerminalResponse(
    val id: String,
    val createdAt: Long,
    val exitCode: Int?,
)
