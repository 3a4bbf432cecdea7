package com.c0x12c.client.response

/** One entry of a listed folder; [folder] is true for a subfolder. */
data class TerminalFolderEntry(
    val name: String,
    val folder: Boolean,
)
