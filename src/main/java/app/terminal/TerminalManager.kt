/*
 * Keeps sessions in a concurrent map keyed by id and serves TerminalClient calls through
 * SessionFactory, OutputPump and FolderBrowser. A new session is counted against the limit,
 * stored, then given its output reader. Blocking work runs on the IO dispatcher. Input and resize
 * for an unknown or dead id are dropped silently, while observing an unknown id throws a 404.
 * close removes every session before cancelling the pump.
 */
package app.terminal

import com.c0x12c.client.response.TerminalFolderResponse
import com.c0x12c.client.response.TerminalResponse
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/** Holds the open terminals and hands out their output. */
class TerminalManager(
    homeDir: () -> Path,
    paths: () -> List<String> = Companion::defaultPaths,
    historyBytes: Int = 256 * 1024,
    private val maxTerminals: Int = 12,
    clock: () -> Long = System::currentTimeMillis,
) : TerminalClient {

    private val sessions = ConcurrentHashMap<String, TerminalSession>()
    private val factory = SessionFactory(homeDir, paths, historyBytes, clock)
    private val pump = OutputPump(maxTerminals)
    /**
     * homeDir is called once here, so folder lookups keep the home path from construction, while
     * the factory gets the function itself.
     */
    private val folders = FolderBrowser(homeDir())

    override suspend fun createTerminal(columns: Int, rows: Int, viMode: Boolean): TerminalResponse =
        runInterruptible(Dispatchers.IO) { createSession(columns, rows, viMode) }

    /**
     * Synchronized so the count check and insert happen together; with 12 alive sessions and the
     * default limit, a thirteenth gets 429. Exited sessions stay in the map but aren't counted.
     */
    @Synchronized
    private fun createSession(columns: Int, rows: Int, viMode: Boolean): TerminalResponse {
        val open = sessions.values.count { it.alive }
        if (open >= maxTerminals) {
            throw TerminalHttpException(429, "$maxTerminals terminals are open already. Close one first.")
        }
        val session = factory.create(columns, rows, viMode)
        sessions[session.id] = session
        // Started only after the session is in the map, so it can be found while output flows.
        pump.startReader(session)
        return session.toResponse()
    }

    /**
     * Includes exited sessions, oldest first.
     */
    override fun listTerminals(): List<TerminalResponse> =
        sessions.values.sortedBy { it.createdAt }.map { it.toResponse() }

    override fun observeTerminal(id: String): Flow<TerminalEvent> =
        (sessions[id] ?: throw TerminalHttpException(404, "That terminal is gone.")).events()

    override suspend fun rename(id: String, input: String) {
        val session = sessions[id] ?: return
        if (!session.alive) return
        // rename passes its text to sendInput unchanged.
        runInterruptible(Dispatchers.IO) { session.sendInput(input) }
    }

    override suspend fun resizeTerminal(id: String, columns: Int, rows: Int) {
        val session = sessions[id] ?: return
        if (!session.alive) return
        runInterruptible(Dispatchers.IO) { session.resize(columns, rows) }
    }

    override suspend fun deleteTerminal(id: String) {
        // withContext, not runInterruptible, so cancelling the caller doesn't interrupt close.
        withContext(Dispatchers.IO) { removeSession(id) }
    }

    /**
     * Returns those names that resolve to directories under base.
     */
    override suspend fun runCommands(base: String, names: List<String>): List<String> =
        runInterruptible(Dispatchers.IO) { folders.listSubdirectories(base, names) }

    override suspend fun createFolder(base: String, name: String): TerminalFolderResponse? =
        runInterruptible(Dispatchers.IO) { folders.listFolder(base, name) }

    private fun removeSession(id: String) {
        // An unknown id is a no-op.
        sessions.remove(id)?.close()
    }

    override fun close() {
        sessions.keys.toList().forEach { removeSession(it) }
        pump.close()
    }

    companion object {
        /** The shells offered by default. */
        fun defaultPaths(): List<String> = SessionFactory.defaultShells()
    }
}
