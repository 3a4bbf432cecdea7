/*
 * Starts the first listed path that is an executable regular file as a login shell in a
 * pseudo-terminal of the given size. The shell runs in the home directory with stderr merged, and
 * ZshIntegration sees the arguments and environment first. The process is then wrapped in a
 * TerminalSession stamped by the clock.
 */
package app.terminal

import com.pty4j.PtyProcessBuilder
import java.nio.file.Files
import java.nio.file.Path

/** Starts the user's shell as a login shell in a pseudo-terminal. */
class SessionFactory(
    private val homeDir: () -> Path,
    private val paths: () -> List<String>,
    private val historyBytes: Int,
    private val clock: () -> Long,
) {
    fun create(columns: Int, rows: Int, viMode: Boolean): TerminalSession {
        // Throws when no path qualifies, and list order decides which shell runs.
        val shell = paths().first { Files.isRegularFile(Path.of(it)) && Files.isExecutable(Path.of(it)) }
        val args = listOf(shell, "-l")
        val env = HashMap(System.getenv())
        env["TERM"] = "xterm-256color"
        ZshIntegration.configureZsh(args, env, viMode)
        val process = PtyProcessBuilder(args.toTypedArray())
            .setEnvironment(env)
            .setDirectory(homeDir().toString())
            .setInitialColumns(columns)
            .setInitialRows(rows)
            .setRedirectErrorStream(true)
            .start()
        return TerminalSession(process, clock(), historyBytes)
    }

    companion object {
        /** The user's login shell when SHELL is set, then the usual ones. */
        fun defaultShells(): List<String> = listOfNotNull(System.getenv("SHELL"), "/bin/zsh", "/bin/bash", "/bin/sh")
    }
}
