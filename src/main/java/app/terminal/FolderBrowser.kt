/*
 * Resolves names typed by a user against an absolute base path, with "~" and "~/" mapped to the
 * home directory, and either filters them to existing directories or lists one directory's
 * contents. Both public methods drop a base that won't parse or isn't absolute, then go through
 * resolveUnder, which uses parsePath to turn InvalidPathException into null.
 */
package app.terminal

import com.c0x12c.client.response.TerminalFolderEntry
import com.c0x12c.client.response.TerminalFolderResponse
import java.io.IOException
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import kotlin.io.path.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

class FolderBrowser(private val homeDir: Path) {
    fun listSubdirectories(base: String, names: List<String>): List<String> {
        val root = parsePath(base)
        if (root == null || !root.isAbsolute) return emptyList()
        // Duplicates collapse and at most 512 names are checked; kept names stay in first-seen
        // order.
        return names.distinct().take(512).filter { name ->
            val path = root.resolveUnder(name)
            path != null && Files.isDirectory(path)
        }
    }

    fun listFolder(base: String, name: String): TerminalFolderResponse? {
        val root = parsePath(base)
        if (root == null || !root.isAbsolute) return null
        val path = root.resolveUnder(name) ?: return null
        if (!Files.isDirectory(path)) return null
        val entries = try {
            path.listDirectoryEntries().map { TerminalFolderEntry(it.name, Files.isDirectory(it)) }
        } catch (_: IOException) {
            return null
        }.sortedWith(compareBy({ it.name.startsWith('.') }, { !it.folder }, { it.name.lowercase() }, { it.name }))
        return TerminalFolderResponse(
            path.normalize().toString(),
            entries.take(200),
            (entries.size - 200).coerceAtLeast(0),
        )
    }

    private fun Path.resolveUnder(input: String): Path? {
        if (input.isBlank() || input.any(Char::isISOControl)) return null
        // Trailing slashes go, so "src/" becomes "src" and "///" becomes "/"; by Path.resolve, any
        // absolute name replaces the base.
        val clean = input.trimEnd('/').ifEmpty { "/" }
        return when {
            clean == "~" -> homeDir
            // "~//a" trims to "a", so it stays under homeDir.
            clean.startsWith("~/") -> parsePath(clean.removePrefix("~/").trimStart('/'))?.let { homeDir.resolve(it) }
            else -> parsePath(clean)?.let { resolve(it) }
        }
    }

    private fun parsePath(input: String): Path? = try {
        Path(input)
    } catch (_: InvalidPathException) {
        null
    }
}
