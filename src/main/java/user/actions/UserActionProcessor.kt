/*
 * Handles each user-scoped UserAction passed to process and turns it into an ActionResult, calling
 * the REST client, the Faye client and the storages as each action needs. Two pieces of state are
 * shared by all handlers: the mutable user, whose conversation entries most handlers rewrite to
 * carry only a latest message, and an in-memory map of full conversations keyed by id.
 * getPersistedConversation compares the map or storage copy with the user's entry, and only an
 * UpToDate copy is edited locally. Other copies are fetched from the network or left alone. A
 * network failure that isUnauthorized recognizes turns into revokeUser, which disconnects Faye and
 * clears both storages. JSON decoding failures are caught first and returned as plain failures
 * without that check.
 */
package user.actions

import conversation.kit.core.ConversationKitSettings
import conversation.kit.core.KitErrors
import conversation.kit.core.OperationResult
import conversation.kit.core.internal.ActionProcessor
import conversation.kit.core.internal.ActionResult
import conversation.kit.core.internal.ClientDtoProvider
import conversation.kit.core.internal.ConversationKitStorage
import conversation.kit.core.internal.PersistedConversationResult
import conversation.kit.core.internal.UserAction
import conversation.kit.core.internal.app.AppStorage
import conversation.kit.core.internal.isUnauthorized
import conversation.kit.core.internal.rest.UserRestClient
import conversation.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import serialization.json.core.JsonDecodingException
import zendesk.conversationkit.android.internal.faye.FayeClient
import zendesk.conversationkit.android.internal.rest.model.ActivityDataDto
import zendesk.conversationkit.android.internal.rest.model.ActivityDataRequestDto
import zendesk.conversationkit.android.internal.rest.model.AppUserResponseDto
import zendesk.conversationkit.android.internal.rest.model.AuthorDto
import zendesk.conversationkit.android.internal.rest.model.ClientDto
import zendesk.conversationkit.android.internal.rest.model.ConversationResponseDto
import zendesk.conversationkit.android.internal.rest.model.SendMessageDto
import zendesk.conversationkit.android.internal.rest.model.SendMessageRequestDto
import zendesk.conversationkit.android.internal.rest.model.SendMessageResponseDto
import zendesk.conversationkit.android.internal.rest.model.UpdatePushTokenDto
import zendesk.conversationkit.android.model.Activity
import zendesk.conversationkit.android.model.ActivityType
import zendesk.conversationkit.android.model.Author
import zendesk.conversationkit.android.model.AuthorType
import zendesk.conversationkit.android.model.Config
import zendesk.conversationkit.android.model.Conversation
import zendesk.conversationkit.android.model.Message
import zendesk.conversationkit.android.model.MessageMapper
import zendesk.conversationkit.android.model.MessageStatus
import zendesk.conversationkit.android.model.User
import zendesk.conversationkit.android.model.toConversation
import zendesk.conversationkit.android.model.toUser
import zendesk.conversationkit.android.model.withSortedMessages

/**
 * Implements ActionProcessor; the user parameter only seeds the mutable user property, while the
 * other parameters are the collaborators the handlers call.
 */
class UserActionProcessor(
    private val conversationKitSettings: ConversationKitSettings,
    private val config: Config,
    user: User,
    private val sunCoFayeClient: FayeClient,
    private val userRestClient: UserRestClient,
    private val userStorage: UserStorage,
    private val appStorage: AppStorage,
    private val conversationKitStorage: ConversationKitStorage,
    private val clientDtoProvider: ClientDtoProvider
) :
    ActionProcessor {

    /**
     * Readable from outside but replaced only here; every assignment in this class is followed by
     * appStorage.setUser, so the stored user tracks this property.
     */
    var user: User = user
        private set

    /**
     * Full conversations keyed by conversation id, including PENDING and FAILED messages that
     * transformPersistedConversation keeps out of storage; getPersistedConversation looks here
     * before userStorage.
     */
    private val conversations: MutableMap<String, Conversation> = HashMap()

    /**
     * Fetches the app user on the IO dispatcher, converts it with the configured app id and stores
     * it. The JsonDecodingException branch comes first, so a malformed body never reaches the
     * unauthorized check.
     */
    private suspend fun processRefreshUser(): ActionResult =
        try {
            val appUserResponseDto: AppUserResponseDto = withContext(Dispatchers.IO) {
                userRestClient.getAppUser()
            }
            // The credential is carried over from the current user, since toUser takes it as an
            // argument rather than reading it from the response.
            user = appUserResponseDto.toUser(config.app.id, user.credential)
            appStorage.setUser(user)
            ActionResult.RefreshUser(OperationResult.Success(user))
        } catch (e: JsonDecodingException) {
            Logger.error("UserActionProcessor", "GET request for Settings failed to decode malformed JSON response.", e)
            ActionResult.RefreshUser(OperationResult.Failure(e))
        } catch (t: Throwable) {
            Logger.error("UserActionProcessor", t.message, t)
            // handleUnauthorized yields a revoke result or null; null falls through to an ordinary
            // failure.
            handleUnauthorized(t) ?: ActionResult.RefreshUser(OperationResult.Failure(t))
        }

    /**
     * Always goes to the network, whatever the cached state, then merges through
     * updateConversationInMemory so cached PENDING and FAILED messages are kept.
     */
    private suspend fun processRefreshConversation(action: UserAction.RefreshConversation): ActionResult =
        try {
            val conversation: Conversation =
                updateConversationInMemory(getConversationFromNetwork(action.conversationId))
            ActionResult.RefreshConversation(OperationResult.Success(conversation))
        } catch (e: JsonDecodingException) {
            Logger.error("UserActionProcessor", "GET request for Conversation failed to decode malformed JSON response.", e)
            ActionResult.RefreshConversation(OperationResult.Failure(e))
        } catch (t: Throwable) {
            Logger.error("UserActionProcessor", t.message, t)
            handleUnauthorized(t) ?: ActionResult.RefreshConversation(OperationResult.Failure(t))
        }

    /**
     * Fetches on the IO dispatcher, maps with the current user id and sorts the messages. Storage
     * receives this network version before any local pending messages are merged in by the caller.
     */
    private suspend fun getConversationFromNetwork(conversationId: String): Conversation {
        val conversationDto: ConversationResponseDto = withContext(Dispatchers.IO) {
            userRestClient.getConversation(conversationId)
        }
        val conversation: Conversation = conversationDto.toConversation(user.id).withSortedMessages()
        userStorage.saveConversation(conversation)
        return conversation
    }

    /**
     * Never creates a user: the result is always a Failure with userNotCreated, along with the
     * settings, config and stored client id.
     */
    private suspend fun processCreateUser(): ActionResult =
        ActionResult.CreateUser(
            conversationKitSettings,
            config,
            OperationResult.Failure(KitErrors.Defaults.userNotCreated),
            conversationKitStorage.getClientId()
        )

    /**
     * Returning null for other errors lets each caller use an elvis for its own failure result. An
     * unauthorized error revokes with the throwable, so that Revoke carries a Failure.
     */
    private suspend fun handleUnauthorized(t: Throwable): ActionResult? =
        if (isUnauthorized(t)) {
            revokeUser(t)
        } else {
            null
        }

    /**
     * Stamps the message with the current user's id and name and marks it PENDING before it is
     * sent.
     */
    private suspend fun processPrepareMessage(action: UserAction.PrepareMessage): ActionResult {
        // Null name parts become empty and trim drops the spare space. For example, given name
        // "Ann" with no surname gives "Ann "; trim turns that into "Ann", and both missing gives
        // an empty name.
        val userName = "${user.givenName ?: ""} ${user.surname ?: ""}".trim()
        val author: Author =
            action.message.author.copy(userId = user.id, displayName = userName)
        val pendingMessage: Message = action.message.copy(
            author = author,
            status = MessageStatus.PENDING
        )

        // Only an UpToDate copy is edited. For Missing or Outdated the conversation is null and
        // nothing is cached, but the pending message is still returned.
        val conversation: Conversation? =
            getPersistedConversation(action.conversationId).extractConversation()?.let { conv ->
                val messages: List<Message> = conv.messages
                // contains compares whole messages, so preparing a message equal to one already
                // held yields Ignored. A message that differs only in fields keeps the same id and
                // is replaced.
                if (messages.contains(pendingMessage)) {
                    return ActionResult.Ignored
                } else {
                    // A message with the same id is replaced in place; otherwise the pending
                    // message is appended.
                    val newMessages = if (messages.any { it.id == pendingMessage.id }) {
                        messages.map {
                            if (it.id == pendingMessage.id) {
                                pendingMessage
                            } else {
                                it
                            }
                        }
                    } else {
                        messages + pendingMessage
                    }
                    // Only the in-memory map is updated; nothing is written to storage for a
                    // pending message.
                    conv.copy(messages = newMessages).apply {
                        conversations[action.conversationId] = this
                    }
                }
            }
        return ActionResult.PrepareMessage(pendingMessage, action.conversationId, conversation)
    }

    /**
     * A conversation is UpToDate only when it is listed on the user and a copy exists either in
     * memory or in storage. Otherwise it is Missing. A copy is Outdated when its participant ids
     * differ, in order, from the user's copy. It is also Outdated when its newest SENT message
     * by received time is not equal to the last message of the user's copy.
     */
    private suspend fun getPersistedConversation(conversationId: String): PersistedConversationResult {
        // A conversation id absent from the user's list is Missing even when a copy is cached.
        val currConversation: Conversation = user.conversations.find { it.id == conversationId }
            ?: return PersistedConversationResult.Missing
        // The map copy is used as it is; a stored copy has created set to null on every message
        // before comparison.
        val persistedConversation =
            conversations[conversationId]
                ?: userStorage.getConversation(conversationId)?.let { stored ->
                    stored.copy(messages = stored.messages.map { it.copy(created = null) })
                }
                ?: return PersistedConversationResult.Missing
        val currParticipants: List<String> = currConversation.participants.map { it.id }
        val updatedParticipants: List<String> = persistedConversation.participants.map { it.id }
        val currLastMessage: Message? = currConversation.messages.lastOrNull()
        // Ties on received keep the first such message. With no SENT messages this is null, so the
        // copy is UpToDate only if the user's entry has no messages.
        val updatedLatestSentMessage: Message? = persistedConversation.messages.filter { it.status == MessageStatus.SENT }.maxByOrNull { it.received }

        // Example: the user's entry ends with M, and the copy holds SENT M (received 5) and
        // PENDING P (received 6). The newest SENT message is M, so the copy is UpToDate despite P.
        return if (currParticipants == updatedParticipants && currLastMessage == updatedLatestSentMessage) {
            PersistedConversationResult.UpToDate(persistedConversation)
        } else {
            PersistedConversationResult.Outdated(persistedConversation)
        }
    }

    /**
     * Sends the request, then swaps the server's message into the cached conversation and the
     * user's entry. On error, the message is marked FAILED in the cache instead.
     */
    private suspend fun processSendMessage(action: UserAction.SendMessage): ActionResult =
        try {
            val sendMessageRequestDto: SendMessageRequestDto =
                createSendMessageRequestDto(action)
            val sendMessageResponseDto: SendMessageResponseDto =
                userRestClient.sendMessage(action.conversationId, sendMessageRequestDto)
            // Only the first message of the response is mapped (null if none), keeping the
            // original created time and localId.
            val transformedMessage: Message = MessageMapper.fromDto(
                sendMessageResponseDto.messages.firstOrNull(),
                action.message.created,
                action.message.localId
            )
            // Applies only when the copy is UpToDate. The map keeps every message, while storage
            // gets only SENT ones.
            val transformedConversation: Conversation? =
                transformPersistedConversation(action.conversationId) {
                    // The sent message is matched by id and replaced with the server's version.
                    if (it.id == action.message.id) transformedMessage else it
                }
            // The user's entry changes only when a local copy was transformed; otherwise only the
            // result carries the message.
            if (transformedConversation != null) {
                user = user.copy(conversations = user.conversations.map {
                    if (it.id == action.conversationId) {
                        // Only the message with the largest received time stays on the user's copy.
                        transformedConversation.copy(
                            messages = transformedConversation.messages.sortedBy { message -> message.received }.takeLast(1)
                        )
                    } else {
                        it
                    }
                })
                appStorage.setUser(user)
            }
            ActionResult.SendMessage(
                OperationResult.Success(transformedMessage),
                action.conversationId,
                null,
                transformedConversation
            )
        } catch (e: JsonDecodingException) {
            Logger.error("UserActionProcessor", "POST request for Sending Message failed to decode malformed JSON response.", e)
            // A decode failure never revokes; the message is marked FAILED and the failure result
            // built from that copy.
            buildFailureResult(action, markMessageFailed(action), e)
        } catch (t: Throwable) {
            Logger.error("UserActionProcessor", t.message, t)
            // Computed before handleUnauthorized, so the message is marked FAILED in memory even
            // when the result becomes a revoke.
            val transformedConversation: Conversation? = markMessageFailed(action)
            handleUnauthorized(t) ?: buildFailureResult(action, transformedConversation, t)
        }

    /**
     * The client DTO is built without a push token, unlike sendActivityData, and the author
     * carries the message's localId.
     */
    private suspend fun createSendMessageRequestDto(
        action: UserAction.SendMessage
    ): SendMessageRequestDto {
        val clientDto: ClientDto = clientDtoProvider.buildClientDto(
            conversationKitSettings.integrationId,
            conversationKitStorage.getClientId(),
            null
        )
        val authorDto = AuthorDto(
            user.id,
            AuthorType.USER.value,
            clientDto,
            action.message.localId
        )
        val sendMessageDto: SendMessageDto = MessageMapper.toSendMessageDto(action.message)
        return SendMessageRequestDto(authorDto, sendMessageDto)
    }

    /**
     * Only CONVERSATION_READ events change state; every other activity type is Ignored.
     */
    private suspend fun processActivityEventReceived(action: UserAction.ActivityEvent): ActionResult {
        return when (action.activityData.type) {
            ActivityType.CONVERSATION_READ -> processConversationReadActivity(action.activityData)
            else -> ActionResult.Ignored
        }
    }

    /**
     * Applies a read receipt to the UpToDate copy and to the user's entry.
     */
    private suspend fun processConversationReadActivity(activity: Activity): ActionResult {
        // Events with no role are ignored.
        if (activity.role == null) return ActionResult.Ignored

        val conversationId = activity.conversationId
        val persistedConversation = getPersistedConversation(conversationId).extractConversation()

        // When no UpToDate copy exists, nothing is changed or saved, and the result uses whatever
        // the map holds.
        persistedConversation?.let { conversation ->
            val updatedConversation = when (activity.role) {
                // The participant whose userId matches gets unreadCount 0 and the event's
                // lastRead. myself becomes that same updated participant, or null when none
                // matches.
                AuthorType.USER -> {
                    val updatedParticipants = conversation.participants.map { participant ->
                        if (participant.userId == activity.userId) {
                            participant.copy(unreadCount = 0, lastRead = activity.lastRead)
                        } else {
                            participant
                        }
                    }
                    val myself = conversation.participants.find { it.userId == activity.userId }
                        ?.copy(unreadCount = 0, lastRead = activity.lastRead)
                    conversation.copy(myself = myself, participants = updatedParticipants)
                }
                // A business read only moves businessLastRead; participants are untouched.
                AuthorType.BUSINESS -> {
                    conversation.copy(businessLastRead = activity.lastRead)
                }
            }

            // Unlike the other handlers, this puts the full updated conversation, with all its
            // messages, into the user's entry.
            user = user.copy(conversations = user.conversations.map {
                if (it.id == conversationId) {
                    updatedConversation
                } else {
                    it
                }
            })
            appStorage.setUser(user)
            // The whole conversation is saved as is, without the SENT-only filter of
            // transformPersistedConversation.
            userStorage.saveConversation(updatedConversation)

            conversations[conversationId] = updatedConversation
        }

        // Read from the map, so it can be an older cached copy or null when no UpToDate copy
        // existed.
        return ActionResult.Conversation(activity, conversations[conversationId])
    }

    /**
     * Stores an incoming message unless it looks like a duplicate of one already held.
     */
    private suspend fun processMessageReceived(action: UserAction.MessageReceived): ActionResult {
        val existingConversation: Conversation? =
            getPersistedConversation(action.conversationId).extractConversation()
        // A duplicate either shares its id with a known message, or shares its author's user id
        // with one and was sent from this client id. A missing conversation never counts as a
        // duplicate.
        val isDuplicateMessage = existingConversation?.let { conversation ->
            conversation.messages.any {
                // The client id test does not depend on the compared message. So if the source is
                // this client, any held message by the same author userId marks the new one as a
                // duplicate.
                it.id == action.message.id ||
                    (it.author.userId == action.message.author.userId &&
                        conversationKitStorage.getClientId() == action.message.source)
            }
        } ?: false

        // The mapper adapts the message to the known conversation; without one, the message is
        // used unchanged.
        val updatedMessage: Message =
            existingConversation?.let { conv -> MessageMapper.forConversation(action.message, conv) } ?: action.message

        // Built before the duplicate check but applied only after it, so a duplicate leaves the
        // user untouched.
        val updatedConversations = user.conversations.map {
            if (it.id == action.conversationId) {
                it.copy(messages = listOf(updatedMessage))
            } else {
                it
            }
        }

        if (isDuplicateMessage) return ActionResult.Ignored

        user = user.copy(conversations = updatedConversations)
        appStorage.setUser(user)

        // Appends only when an UpToDate copy existed; the full list, including any pending
        // messages, goes to storage and the map.
        existingConversation?.copy(messages = existingConversation.messages + updatedMessage)?.apply {
            userStorage.saveConversation(this)
            conversations[action.conversationId] = this
        }

        return ActionResult.MessageReceived(updatedMessage, action.conversationId, conversations[action.conversationId])
    }

    /**
     * Missing copies are fetched and merged, while Outdated and UpToDate copies are returned
     * without a network call. The flag is true whenever a local copy was used.
     */
    private suspend fun processGetConversation(action: UserAction.GetConversation): ActionResult =
        try {
            val persistedConversation: PersistedConversationResult =
                getPersistedConversation(action.conversationId)
            val conversation: Conversation =
                when (persistedConversation) {
                    is PersistedConversationResult.Missing ->
                        updateConversationInMemory(getConversationFromNetwork(action.conversationId))
                    is PersistedConversationResult.Outdated -> persistedConversation.conversation
                    is PersistedConversationResult.UpToDate -> persistedConversation.conversation
                }

            ActionResult.GetConversation(
                OperationResult.Success(conversation),
                persistedConversation !is PersistedConversationResult.Missing
            )
        } catch (e: JsonDecodingException) {
            Logger.error("UserActionProcessor", "GET request for Conversation failed to decode malformed JSON response.", e)
            ActionResult.GetConversation(OperationResult.Failure(e), false)
        } catch (t: Throwable) {
            Logger.error("UserActionProcessor", t.message, t)
            handleUnauthorized(t) ?: ActionResult.GetConversation(OperationResult.Failure(t), false)
        }

    /**
     * Precedence puts the FAILED copy only on the fallback. A message found in the conversation is
     * returned as it stands; after markMessageFailed it is already FAILED.
     */
    private fun buildFailureResult(action: UserAction.SendMessage, conversation: Conversation?, t: Throwable): ActionResult {
        return ActionResult.SendMessage(
            OperationResult.Failure(t),
            action.conversationId,
            conversation?.messages?.find { it.id == action.message.id } ?: action.message
                .copy(status = MessageStatus.FAILED),
            conversation
        )
    }

    // Marks the message of the action as failed in the persisted conversation.
    private suspend fun markMessageFailed(action: UserAction.SendMessage): Conversation? =
        transformPersistedConversation(action.conversationId) {
            // Only the message with the action's id changes; the others pass through unchanged.
            if (it.id == action.message.id) {
                it.copy(status = MessageStatus.FAILED)
            } else {
                it
            }
        }

    /**
     * Memory keeps every message after the transform, but storage only receives the SENT ones.
     * Because of this, pending and failed messages survive only in the in-memory map.
     */
    private suspend fun transformPersistedConversation(
        conversationId: String,
        block: (Message) -> Message
    ): Conversation? =
        getPersistedConversation(conversationId).extractConversation()?.let { conversation ->
            conversation.copy(messages = conversation.messages.map(block))
                .apply { userStorage.saveConversation(copy(messages = messages.filter { it.status == MessageStatus.SENT })) }
                .apply { conversations[conversationId] = this }
        }

    /**
     * Posts the activity with the push token in the client DTO. Success and decode failures yield
     * Ignored; only an unauthorized error produces a different result.
     */
    private suspend fun sendActivityData(action: UserAction.ActivityData): ActionResult {
        return try {
            val clientDto: ClientDto = clientDtoProvider.buildClientDto(
                conversationKitSettings.integrationId,
                conversationKitStorage.getClientId(),
                conversationKitStorage.getPushToken()
            )
            val author = AuthorDto(user.id, AuthorType.USER.value, clientDto)
            val activityDataRequestDto: ActivityDataRequestDto =
                ActivityDataRequestDto(author, ActivityDataDto(action.activityEvent.type))

            userRestClient.sendActivityData(action.conversationId, activityDataRequestDto)
            ActionResult.Ignored
        } catch (e: JsonDecodingException) {
            Logger.error(
                "UserActionProcessor",
                "POST request for Sending Activity Data failed to decode malformed JSON response.",
                e
            )
            ActionResult.Ignored
        } catch (throwable: Throwable) {
            Logger.error("UserActionProcessor", throwable.message, throwable)
            handleUnauthorized(throwable) ?: ActionResult.Ignored
        }
    }

    /**
     * Faye disconnects before both storages are cleared. With no throwable, as for an explicit
     * revoke, the result is a success.
     */
    private suspend fun revokeUser(t: Throwable? = null): ActionResult {
        sunCoFayeClient.disconnect()
        userStorage.clear()
        appStorage.clear()
        // A throwable from handleUnauthorized becomes a Failure, and an explicit revoke becomes
        // Success(Unit).
        return ActionResult.Revoke(
            conversationKitSettings,
            config,
            t?.let { OperationResult.Failure(it) } ?: OperationResult.Success(Unit)
        )
    }

    /**
     * The user keeps only the last message of the network list. The cache gets the network
     * messages plus the cached PENDING and FAILED ones, sorted by received time. Example: network
     * A(1), B(3) and cached pending P(2) give A, P, B in the cache and only B on the user.
     */
    private suspend fun updateConversationInMemory(conversation: Conversation): Conversation {
        // The conversation moves to the end of the user's list. For example, updating B in A, B, C
        // gives A, C, B with B holding one message.
        val updatedConversations: List<Conversation> =
            user.conversations.filterNot { it.id == conversation.id } +
                conversation.copy(messages = conversation.messages.takeLast(1))
        user = user.copy(conversations = updatedConversations)
        appStorage.setUser(user)

        // Cached SENT messages are dropped in favour of the network ones; only local PENDING and
        // FAILED ones are carried over.
        val persistedMessages: List<Message> =
            (conversations[conversation.id]?.messages ?: listOf<Message>())
                .filter { it.status == MessageStatus.PENDING || it.status == MessageStatus.FAILED }
        // sortedBy is stable, so on equal received times network messages stay ahead of cached
        // ones.
        val updatedConversation =
            conversation.copy(messages = (conversation.messages + persistedMessages).sortedBy { it.received })
        conversations[conversation.id] = updatedConversation
        return updatedConversation
    }

    /**
     * Single entry point: each known action goes to its handler. Anything else is logged as a
     * warning and answered with Unsupported.
     */
    override suspend fun process(action: UserAction): ActionResult =
        when (action) {
            is UserAction.Fetch -> buildFetchResult(
                action
            )
            is UserAction.CreateUserAction -> processCreateUser()
            is UserAction.ConnectAction -> {
                // Connecting only starts the Faye client and produces no result for callers.
                sunCoFayeClient.connect()
                // Ignored tells the caller there is nothing to deliver.
                ActionResult.Ignored
            }
            is UserAction.RefreshUserAction -> processRefreshUser()
            is UserAction.ClearUserAction -> {
                // Clearing only disconnects Faye; unlike revokeUser, storage is left untouched.
                sunCoFayeClient.disconnect()
                ActionResult.Ignored
            }
            is UserAction.Relay -> ActionResult.Relay(action.payload)
            is UserAction.RevokeUserAction -> revokeUser()
            is UserAction.SendMessage -> processSendMessage(action)
            is UserAction.UpdatePushToken -> updatePushToken(action)
            is UserAction.RefreshConversation -> processRefreshConversation(action)
            is UserAction.GetConversation -> processGetConversation(action)
            is UserAction.PushToken -> preparePushToken(action)
            is UserAction.MessageReceived -> processMessageReceived(action)
            is UserAction.PrepareMessage -> processPrepareMessage(action)
            is UserAction.ActivityEvent -> processActivityEventReceived(action)
            is UserAction.ActivityData -> sendActivityData(action)
            else -> {
                Logger.warning("UserActionProcessor", "$action cannot be processed.")
                ActionResult.Unsupported
            }
        }

    /**
     * Only stores the token locally; no network call is made here.
     */
    private suspend fun preparePushToken(action: UserAction.PushToken): ActionResult {
        conversationKitStorage.setPushToken(action.pushToken)
        return ActionResult.PushToken(action.pushToken)
    }

    /**
     * Sends the token with the integration id, using the stored client id in the request. The
     * result always echoes the token, whether it succeeded or failed.
     */
    private suspend fun updatePushToken(action: UserAction.UpdatePushToken): ActionResult =
        try {
            val clientId: String = conversationKitStorage.getClientId()
            val updatePushTokenDto: UpdatePushTokenDto = UpdatePushTokenDto(
                action.pushToken,
                conversationKitSettings.integrationId
            )
            userRestClient.updatePushToken(clientId, updatePushTokenDto)
            ActionResult.Token(OperationResult.Success(Unit), action.pushToken)
        } catch (e: JsonDecodingException) {
            Logger.error(
                "UserActionProcessor",
                "PUT request for Updating Push Token failed to decode malformed JSON response.",
                e
            )
            ActionResult.Token(OperationResult.Failure(e), action.pushToken)
        } catch (t: Throwable) {
            Logger.error("UserActionProcessor", t.message, t)
            handleUnauthorized(t) ?: ActionResult.Token(
                OperationResult.Failure(t),
                action.pushToken
            )
        }

    /**
     * Passes the payload through unchanged.
     */
    private fun buildFetchResult(action: UserAction.Fetch): ActionResult =
        ActionResult.Fetch(action.payload)

    /**
     * Only UpToDate yields a conversation; Outdated and Missing both give null, so every local
     * edit built on this skips outdated copies.
     */
    private fun PersistedConversationResult.extractConversation(): Conversation? =
        (this as? PersistedConversationResult.UpToDate)?.conversation
}
