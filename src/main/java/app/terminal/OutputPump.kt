package app.terminal

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Runs the reader that copies a terminal's output off to the page.
 */
class OutputPump(maxReaders: Int) : AutoCloseable {
    private val scope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(maxReaders + 1))

    fun startReader(session: TerminalSession) {
        scope.launch(CoroutineName("terminal-${session.id.take(8)}")) {
            val buffer = ByteArray(16 * 1024)
            val input = session.process.inputStream
            try {
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The buffer is reused, so only its first read bytes are valid.
                    if (read > 0) session.appendOutput(buffer, read)
                }
            } catch (_: Exception) {
                // A failed read ends the copying; the exit code is still reported below.
            }
            // -1 is reported when waiting for the exit code fails.
            session.onExit(runCatching { session.process.waitFor() }.getOrDefault(-1))
        }
    }

    override fun close() {
        scope.cancel()
    }
}
