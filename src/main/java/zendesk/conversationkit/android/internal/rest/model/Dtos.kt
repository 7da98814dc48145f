/*
 * The REST API's JSON bodies as Moshi decodes and encodes them, one data class per object, with
 * property names as keys. A nullable property decodes to null when its key is absent. A missing
 * non-null key fails with JsonDataException, which UserRestClient turns into
 * JsonDecodingException.
 */
package zendesk.conversationkit.android.internal.rest.model

data class AppUserDto(val id: String, val givenName: String?, val surname: String?)

data class ParticipantDto(val id: String, val userId: String, val unreadCount: Int, val lastRead: Long?)

data class MessageDto(
    val id: String,
    val authorId: String,
    val displayName: String?,
    val received: Long,
    val source: String?,
    val text: String
)

data class ConversationDto(
    val id: String,
    val businessLastRead: Long?,
    val participants: List<ParticipantDto>,
    val messages: List<MessageDto>
)

/** The user and their conversations, each with its last message only. */
data class AppUserResponseDto(val appUser: AppUserDto, val conversations: List<ConversationDto>)

/** One conversation with all its messages. */
data class ConversationResponseDto(val conversation: ConversationDto)

/**
 * platform names the client's runtime; ClientDtoProvider always sets it to jvm.
 */
data class ClientDto(val id: String, val integrationId: String, val pushToken: String?, val platform: String)

/**
 * A null localMessageId is left out of the request body, because Moshi skips null values by
 * default.
 */
data class AuthorDto(val userId: String, val type: String, val client: ClientDto, val localMessageId: String? = null)

data class SendMessageDto(val type: String, val text: String)

data class SendMessageRequestDto(val author: AuthorDto, val message: SendMessageDto)

data class SendMessageResponseDto(val messages: List<MessageDto>)

data class UpdatePushTokenDto(val pushToken: String, val integrationId: String)

data class ActivityDataDto(val type: String)

data class ActivityDataRequestDto(val author: AuthorDto, val activity: ActivityDataDto)
