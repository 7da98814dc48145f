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
) {
    fun g(): String = id

    fun c(): Author = author

    fun l(): MessageStatus = status

    fun j(): Long = received

    fun e(): Long? = created

    fun h(): String? = localId

    fun k(): String? = source

    fun b(author: Author = this.author, status: MessageStatus = this.status, created: Long? = this.created): Message =
        copy(author = author, status = status, created = created)
}

data class Author(val userId: String, val displayName: String?) {
    fun f(): String = userId

    fun b(userId: String, displayName: String?): Author = copy(userId = userId, displayName = displayName)
}

/** A message's status. */
enum class MessageStatus { PENDING, SENT, FAILED }
