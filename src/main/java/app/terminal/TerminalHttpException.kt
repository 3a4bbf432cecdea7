package app.terminal

/**
 * A failure the server turns into an error response.
 *
 * @property statusCode the HTTP status to send.
 */
class TerminalHttpException(
    val statusCode: Int,
    override val message: String,
) : RuntimeException(message)
