/*
 * Converts REST responses into the model. toUser takes the app id and credential from its caller,
 * as the response holds neither, and passes the user's id into each conversation to pick myself. A
 * server message always converts to SENT with no local creation time or local id. MessageMapper
 * restores both for the server's copy of a sent message and builds the outgoing text payload.
 */
package zendesk.conversationkit.android.model

import zendesk.conversationkit.android.internal.rest.model.AppUserResponseDto
import zendesk.conversationkit.android.internal.rest.model.ConversationDto
import zendesk.conversationkit.android.internal.rest.model.ConversationResponseDto
import zendesk.conversationkit.android.internal.rest.model.MessageDto
import zendesk.conversationkit.android.internal.rest.model.SendMessageDto

fun AppUserResponseDto.toUser(appId: String, credential: String): User =
    User(appUser.id, appId, appUser.givenName, appUser.surname, credential, conversations.map { it.toConversation(appUser.id) })

fun ConversationResponseDto.toConversation(userId: String): Conversation = conversation.toConversation(userId)

/** The conversation with its messages in received order. */
fun Conversation.withSortedMessages(): Conversation = copy(messages = messages.sortedBy { it.received })

private fun ConversationDto.toConversation(userId: String): Conversation {
    val participants = participants.map { Participant(it.id, it.userId, it.unreadCount, it.lastRead) }
    return Conversation(id, businessLastRead, participants.find { it.userId == userId }, participants, messages.map { it.toMessage() })
}

private fun MessageDto.toMessage(): Message =
    Message(id, Author(authorId, displayName), MessageStatus.SENT, received, null, null, source, text)

object MessageMapper {
    /** The server's copy of a sent message, keeping its local creation time and local id. */
    fun fromDto(dto: MessageDto?, created: Long?, localId: String?): Message =
        requireNotNull(dto) { "The server returned no message." }.toMessage().copy(created = created, localId = localId)

    fun toSendMessageDto(message: Message): SendMessageDto = SendMessageDto("text", message.text)

    /** A received message as [conversation] keeps it. */
    fun forConversation(message: Message, conversation: Conversation): Message = message.copy(status = MessageStatus.SENT)
}
