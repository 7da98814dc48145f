/*
 * myself is the participant whose userId matches the current user, and is null when none does.
 */
package zendesk.conversationkit.android.model

data class Conversation(
    val id: String,
    val businessLastRead: Long?,
    val myself: Participant?,
    val participants: List<Participant>,
    val messages: List<Message>
)

data class Participant(val id: String, val userId: String, val unreadCount: Int, val lastRead: Long?)
