package zendesk.conversationkit.android.model

data class Conversation(
    val id: String,
    val businessLastRead: Long?,
    val myself: Participant?,
    val participants: List<Participant>,
    val messages: List<Message>
) {
    fun i(): String = id

    fun k(): List<Message> = messages

    fun m(): List<Participant> = participants
}

data class Participant(val id: String, val userId: String, val unreadCount: Int, val lastRead: Long?) {
    fun c(): String = id

    fun f(): String = userId

    fun b(unreadCount: Int, lastRead: Long?): Participant = copy(unreadCount = unreadCount, lastRead = lastRead)
}
