/*
 * Prepares the environment so that a zsh login shell starts from startup files bundled as
 * resources. The files are copied once, on first use, into a temporary directory, and ZDOTDIR is
 * pointed there, with any existing ZDOTDIR kept under another variable. With Vi mode on, a shell
 * that doesn't qualify or a failed copy becomes an HTTP-style error instead of a silent skip.
 */
package app.terminal

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

object ZshIntegration {
    private val zshDirectory by lazy { extractZshFiles() }

    fun configureZsh(args: List<String>, env: MutableMap<String, String>, viMode: Boolean) {
        val shellName = Path.of(args.first()).fileName.toString()
        // Only an executable named zsh with exactly one argument, -l, qualifies; for example,
        // /bin/zsh -l passes, while zsh -i or zsh -l -i do not.
        if (shellName != "zsh" || args.drop(1) != listOf("-l")) {
            if (viMode) throw TerminalHttpException(400, "Terminal Vi mode requires zsh as your login shell.")
            return
        }
        val zDotDir = try {
            zshDirectory
        } catch (exception: IOException) {
            if (viMode) {
                throw TerminalHttpException(500, "Terminal Vi mode could not start.")
            }
            System.err.println("Terminal: zsh integration could not start: $exception")
            return
        }
        env["WTFCODE_ZSH_STARTUP"] = zDotDir.toString()
        env["WTFCODE_ZSH_VI"] = if (viMode) "1" else "0"
        // Moves the user's ZDOTDIR aside before pointing zsh at the bundled startup files.
        env.remove("ZDOTDIR")?.let { env["WTFCODE_USER_ZDOTDIR"] = it }
        env["ZDOTDIR"] = zDotDir.toString()
    }

    private fun extractZshFiles(): Path {
        val directory = Files.createTempDirectory("wtfcode-zsh-")
        // Files registered with deleteOnExit are deleted in reverse order, so the files are
        // removed before this directory, which by then is empty and can be deleted.
        directory.toFile().deleteOnExit()
        listOf(".zshenv", ".zprofile", ".zshrc", ".zlogin", "prompt.zsh").forEach { name ->
            val target = directory.resolve(name)
            target.toFile().deleteOnExit()
            checkNotNull(ZshIntegration::class.java.getResourceAsStream("/terminal/zsh/$name")).use { input ->
                Files.copy(input, target)
            }
        }
        return directory
    }
}
