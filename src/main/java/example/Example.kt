package example

import app.terminal.TerminalEvent
import app.terminal.TerminalManager
import kotlin.io.path.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** Opens an 80x24 terminal, prints its output as it comes, and types each line of standard input into it. */
fun main() = runBlocking {
    val manager = TerminalManager({ Path(System.getProperty("user.home")) })
    val terminal = manager.createTerminal(80, 24, false)
    val printer = launch(Dispatchers.IO) {
        manager.observeTerminal(terminal.id).collect {
            if (it is TerminalEvent.Output) System.out.apply { write(it.bytes) }.flush()
        }
    }
    generateSequence(::readLine).forEach { manager.rename(terminal.id, "$it\n") }
    manager.deleteTerminal(terminal.id)
    printer.join()
    manager.close()
}
