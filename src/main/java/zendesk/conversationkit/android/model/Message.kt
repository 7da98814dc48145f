/*
 * A message with its author and status: PENDING once prepared, SENT once on the server and FAILED
 * after a failed send, as the tests show.
 */
package zendesk.conversationkit.android.model

/** Times are epoch milliseconds: [received] orders messages, [created] is the local creation time. */
data class Message(
    val id: String,
    val author: Author,
    val status: MessageStatus,
    val received: Long,
    val created: Long?,
    val localId: String?,
    val source: String?,
    val text: String
)

data class Author(val userId: String, val displayName: String?)

/** A message's status. */
enum class MessageStatus { PENDING, SENT, FAILED }
