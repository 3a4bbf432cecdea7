package app.terminal

/**
 * What a subscriber hears.
 */
sealed interface TerminalEvent {
    /**
     * Bytes the terminal printed.
     */
    class Output(
        val bytes: ByteArray,
    ) : TerminalEvent

    data object Live : TerminalEvent

    /**
     * Holds a byte count, not the bytes themselves.
     */
    class Backlog(
        val bytes: Int,
    ) : TerminalEvent

    /** The subscriber fell behind. */
    data object Behind : TerminalEvent
}
