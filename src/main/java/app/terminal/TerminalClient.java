/*
 * Declares a client that lists, creates, renames, resizes and deletes terminals, streams a
 * terminal's events, runs commands and creates folders; being AutoCloseable, it should be closed
 * after use.
 */
package app.terminal;

import com.c0x12c.client.response.TerminalFolderResponse;
import com.c0x12c.client.response.TerminalResponse;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public interface TerminalClient extends AutoCloseable {

    List<TerminalResponse> listTerminals();

    /**
     * Each method that returns Object and takes a trailing Continuation is a Kotlin suspend
     * function as seen from Java: its result is either returned directly or delivered later
     * through the continuation.
     */
    Object createTerminal(int cols, int rows, boolean viMode, Continuation<? super TerminalResponse> continuation);

    Object rename(String terminalId, String input, Continuation<? super Unit> continuation);

    Object resizeTerminal(String terminalId, int cols, int rows, Continuation<? super Unit> continuation);

    Object deleteTerminal(String terminalId, Continuation<? super Unit> continuation);

    /**
     * Unlike the other methods, this returns a Flow of events rather than suspending for a single
     * result.
     */
    Flow<TerminalEvent> observeTerminal(String terminalId);

    Object runCommands(String base, List<String> names, Continuation<? super List<String>> continuation);

    Object createFolder(String base, String name, Continuation<? super TerminalFolderResponse> continuation);
}
