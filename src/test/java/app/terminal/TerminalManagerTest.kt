/*
 * Drives TerminalManager end to end with real shells in a temporary home: commands are typed with
 * rename, and output is read from observeTerminal flows until a marker appears. Markers are typed
 * split by empty quotes, such as one""1, so the terminal's echo of the typed line cannot match and
 * only the shell's output does. The lazily built manager is closed after each test.
 */
package app.terminal

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Waits, ten seconds at most, for the terminal's output to hold [text]; gives all of it. */
fun Flow<TerminalEvent>.readUntil(text: String): String = runBlocking {
    val all = StringBuilder()
    withTimeout(10_000) {
        filterIsInstance<TerminalEvent.Output>().first {
            // The search starts text.length before the new chunk, so a match split across chunks
            // is still found without rescanning everything; for example, with 10 chars held, a
            // 5-char chunk and a 2-char text, all is 15 long and the search begins at 8. first
            // then stops collecting, which unsubscribes this observer.
            all.append(String(it.bytes)).indexOf(text, (all.length - it.bytes.size - text.length).coerceAtLeast(0)) >= 0
        }
    }
    all.toString()
}

/** Types [command] into a new terminal and gives what the terminal shows once [expected] appears. */
fun TerminalManager.run(command: String, expected: String, viMode: Boolean = false): String = runBlocking {
    val id = createTerminal(80, 24, viMode).id
    rename(id, "$command\n")
    observeTerminal(id).readUntil(expected)
}

class TerminalManagerTest {
    @TempDir
    lateinit var dir: Path
    private var clock = 0L
    /**
     * The first shell path is missing, so the factory must fall through to /bin/sh, and the clock
     * counts up on each call; later tests expect a 4096-byte backlog cap and two live terminals at
     * most.
     */
    private val manager by lazy { TerminalManager({ dir }, { listOf("/no/such/shell", "/bin/sh") }, 4096, 2, { clock++ }) }

    @AfterEach
    fun closeManager() = manager.close()

    @Test
    fun `typed input runs in the shell and its output is observed`() {
        manager.run("pwd && echo a\"\"b", "ab")
            .let { assertTrue(dir.toString() in it, it) }
    }

    @Test
    fun `a second observer gets the backlog then live output, and a slow one gets Behind`() = runBlocking {
        val id = manager.createTerminal(80, 24, false).id
        manager.rename(id, "echo one\"\"1\n")
        manager.observeTerminal(id).readUntil("one1")
        // After output has arrived the backlog is not empty, so the first three events are
        // Backlog, the Output holding it, and Live; take(3) then cancels this observer.
        val events = manager.observeTerminal(id).take(3).toList()
        val backlog = assertInstanceOf(TerminalEvent.Backlog::class.java, events[0])
        assertEquals(backlog.bytes, assertInstanceOf(TerminalEvent.Output::class.java, events[1]).bytes.size)
        assertEquals(TerminalEvent.Live, events[2])

        val caughtUp = CompletableDeferred<Unit>()
        // This observer suspends at Live until caughtUp, so seq's output overfills its 256-chunk
        // queue, and it is dropped with Behind as its last event.
        val slow = async { manager.observeTerminal(id).onEach { if (it == TerminalEvent.Live) caughtUp.await() }.toList() }
        val live = manager.observeTerminal(id)
        manager.rename(id, "seq 1 500000; echo two\"\"2\n")
        live.readUntil("two2")
        caughtUp.complete(Unit)
        // That output far exceeds 4096 bytes, so the next backlog is cut to exactly the newest
        // 4096.
        assertEquals(4096, assertInstanceOf(TerminalEvent.Backlog::class.java, manager.observeTerminal(id).first()).bytes)
        assertEquals(TerminalEvent.Behind, withTimeout(10_000) { slow.await() }.last())
    }

    @Test
    fun `resize changes the size the shell sees`() = runBlocking {
        val id = manager.createTerminal(80, 24, false).id
        manager.resizeTerminal(id, 100, 30)
        manager.rename(id, "stty size\n")
        // stty size prints rows before columns.
        manager.observeTerminal(id).readUntil("30 100")
        Unit
    }

    @Test
    fun `terminals are listed oldest first, an exited one with its exit code`() = runBlocking {
        val first = manager.createTerminal(80, 24, false)
        val second = manager.createTerminal(80, 24, false)
        manager.rename(first.id, "exit 3\n")
        // The flow ends only once the session has ended, so exit code 3 is recorded before
        // listing.
        withTimeout(10_000) { manager.observeTerminal(first.id).toList() }
        assertEquals(listOf(first.id to 3, second.id to null), manager.listTerminals().map { it.id to it.exitCode })
    }

    @Test
    fun `a deleted terminal is gone, deleting it again does nothing, and observing it gives 404`() = runBlocking {
        val id = manager.createTerminal(80, 24, false).id
        manager.deleteTerminal(id)
        manager.deleteTerminal(id)
        assertEquals(emptyList<Any>(), manager.listTerminals())
        // observeTerminal throws at once for an unknown id, before any collection.
        assertEquals(404, assertThrows(TerminalHttpException::class.java) { manager.observeTerminal(id) }.statusCode)
    }

    @Test
    fun `only maxTerminals live terminals may be open, and an exited one frees its place`() = runBlocking {
        val id = manager.createTerminal(80, 24, false).id
        manager.createTerminal(80, 24, false)
        val full = assertThrows(TerminalHttpException::class.java) { runBlocking { manager.createTerminal(80, 24, false) } }
        assertEquals(429, full.statusCode)
        manager.rename(id, "exit\n")
        withTimeout(10_000) { manager.observeTerminal(id).toList() }
        manager.createTerminal(80, 24, false)
        // The exited terminal stays listed beside the two live ones; only live ones count toward
        // the cap.
        assertEquals(3, manager.listTerminals().size)
    }

    @Test
    fun `runCommands gives the names that are folders under an absolute base`() = runBlocking {
        Files.createDirectories(dir.resolve("b/c"))
        Files.createFile(dir.resolve("a"))
        // Only names that are folders under the base are kept, in input order and once each, as
        // written with any trailing slash.
        assertEquals(listOf("b", "b/c/"), manager.runCommands(dir.toString(), listOf("b", "a", "b", "b/c/", "x", "")))
        assertEquals(emptyList<String>(), manager.runCommands("relative", listOf(".")))
    }

    @Test
    fun `createFolder lists folders first and hidden entries last, 200 at most`() = runBlocking {
        Files.createDirectories(dir.resolve("sub/Z"))
        listOf("sub/a", "sub/.h", "sub/B").forEach { Files.createFile(dir.resolve(it)) }
        val small = manager.createFolder(dir.toString(), "sub")!!
        // Folders come first, a before B shows that case is ignored, and the dot entry sorts last.
        assertEquals(listOf("Z", "a", "B", ".h"), small.entries.map { it.name })
        assertEquals(0, small.omitted)
        repeat(200) { Files.createFile(dir.resolve("sub/f$it")) }
        val large = manager.createFolder(dir.toString(), "sub/")!!
        // sub now holds 204 entries, so 200 are listed and 4 omitted; the trailing slash is
        // accepted.
        assertEquals(200 to 4, large.entries.size to large.omitted)
        assertNull(manager.createFolder(dir.toString(), "sub/a"))
    }

    @Test
    fun `close ends every terminal`() = runBlocking {
        val pids = List(2) { i ->
            manager.run("echo \$\$ > pid$i; echo do\"\"ne", "done")
            Files.readString(dir.resolve("pid$i")).trim().toLong()
        }
        // UNDISPATCHED runs each collector until it first suspends, which subscribes it before
        // close runs.
        val flows = manager.listTerminals().map { async(start = CoroutineStart.UNDISPATCHED) { manager.observeTerminal(it.id).toList() } }
        manager.close()
        withTimeout(10_000) {
            flows.forEach { it.await() }
            while (pids.any { ProcessHandle.of(it).isPresent }) delay(50)
        }
        assertEquals(emptyList<Any>(), manager.listTerminals())
    }
}
