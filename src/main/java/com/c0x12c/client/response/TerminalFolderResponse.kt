package com.c0x12c.client.response

/**
 * A listed folder: at most 200 [entries], and how many more were left out.
 */
data class TerminalFolderResponse(
    val path: String,
    val entries: List<TerminalFolderEntry>,
    val omitted: Int,
)
