/*
 * Runs zsh through the manager and checks, from what the shell prints, the vi flag, ZDOTDIR and
 * the refusal of vi mode for other shells. The lambda reads shells on every call, so a test may
 * change it before creating a terminal.
 */
package app.terminal

import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ZshIntegrationTest {
    @TempDir
    lateinit var dir: Path
    private var shells = listOf("/bin/zsh")
    private val manager by lazy { TerminalManager({ dir }, { shells }) }

    @AfterEach
    fun closeManager() = manager.close()

    @Test
    fun `the vi flag turns on vi key bindings`() {
        // The expected text is what bindkey -lL prints when main is linked to viins.
        manager.run("bindkey -lL main", "A viins main", viMode = true)
    }

    @Test
    fun `without the vi flag the keymap is not vi`() {
        val shown = manager.run("bindkey -lL main; echo do\"\"ne", "done")
        // The do""ne marker is read only after the bindkey output, so the whole listing is
        // checked.
        assertFalse("viins main" in shown, shown)
    }

    @Test
    fun `ZDOTDIR is the user's after startup`() {
        // The carriage return pins the end of the printed value, and an unset ZDOTDIR is expected
        // as empty brackets.
        manager.run("echo \"[\$ZDOTDIR]\"", "[${System.getenv("ZDOTDIR") ?: ""}]\r")
    }

    @Test
    fun `vi mode with a shell that is not zsh gives 400`() {
        shells = listOf("/bin/sh")
        val error = assertThrows(TerminalHttpException::class.java) { runBlocking { manager.createTerminal(80, 24, true) } }
        assertEquals(400, error.statusCode)
    }
}
