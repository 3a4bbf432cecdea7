package app.terminal

import com.c0x12c.client.response.TerminalResponse
import com.pty4j.PtyProcess
import com.pty4j.WinSize
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** How many chunks of output may wait for one subscriber before it counts as fallen behind. */
private const val QUEUED_CHUNKS = 256

private class FellBehind : Exception()

/**
 * One shell in a pseudo-terminal: the newest [historyBytes] of its output, and the subscribers
 * that hear the rest.
 */
class TerminalSession(
    val process: PtyProcess,
    val createdAt: Long,
    private val historyBytes: Int,
) {
    val id: String = UUID.randomUUID().toString()

    @Volatile
    private var exitCode: Int? = null
    private var ended = false
    private val history = ArrayDeque<ByteArray>()
    private var historySize = 0
    private val subscribers = mutableSetOf<Channel<TerminalEvent>>()

    val alive: Boolean get() = exitCode == null

    fun appendOutput(buffer: ByteArray, length: Int) {
        val chunk = buffer.copyOf(length)
        synchronized(this) {
            history.addLast(chunk)
            historySize += length
            // Whole chunks older than the newest historyBytes go; backlog() trims the rest.
            while (history.size > 1 && historySize - history.first().size >= historyBytes) {
                historySize -= history.removeFirst().size
            }
            // A subscriber whose queue is full is dropped; its flow ends with Behind.
            subscribers.removeAll { it.trySend(TerminalEvent.Output(chunk)).isFailure && it.close(FellBehind()) }
        }
    }

    fun onExit(code: Int) {
        exitCode = code
        end()
    }

    /** A cold flow: each collection subscribes, and cancelling it unsubscribes. */
    fun events(): Flow<TerminalEvent> = flow {
        val queue = Channel<TerminalEvent>(QUEUED_CHUNKS)
        val backlog = synchronized(this@TerminalSession) {
            if (ended) queue.close() else subscribers += queue
            backlog()
        }
        try {
            emit(TerminalEvent.Backlog(backlog.size))
            if (backlog.isNotEmpty()) emit(TerminalEvent.Output(backlog))
            emit(TerminalEvent.Live)
            for (event in queue) emit(event)
        } catch (_: FellBehind) {
            emit(TerminalEvent.Behind)
        } finally {
            synchronized(this@TerminalSession) { subscribers -= queue }
        }
    }

    fun sendInput(input: String) {
        process.outputStream.run {
            write(input.toByteArray())
            flush()
        }
    }

    fun resize(columns: Int, rows: Int) {
        process.winSize = WinSize(columns, rows)
    }

    fun close() {
        process.destroyForcibly()
        end()
    }

    fun toResponse() = TerminalResponse(id, createdAt, exitCode)

    private fun backlog(): ByteArray {
        val all = ByteArrayOutputStream(historySize).apply { history.forEach { write(it) } }.toByteArray()
        return all.copyOfRange((all.size - historyBytes).coerceAtLeast(0), all.size)
    }

    /** Each subscriber's flow ends after the output already queued for it. */
    private fun end() = synchronized(this) {
        ended = true
        subscribers.forEach { it.close() }
        subscribers.clear()
    }
}
