/*
 * Answers from an ActionProcessor, one variant per kind of action, each carrying what the caller
 * needs to update its own state. Ignored means the action changed nothing, and Unsupported means
 * no branch handled it. Outcomes that can fail are wrapped in OperationResult. Conversation fields
 * are nullable because a result may have no conversation to report.
 */
package conversation.kit.core.internal

import conversation.kit.core.ConversationKitSettings
import conversation.kit.core.OperationResult
import zendesk.conversationkit.android.model.Activity
import zendesk.conversationkit.android.model.Config
import zendesk.conversationkit.android.model.Message
import zendesk.conversationkit.android.model.User
import zendesk.conversationkit.android.model.Conversation as ConversationModel

sealed class ActionResult {
    data object Ignored : ActionResult()
    data object Unsupported : ActionResult()
    data class RefreshUser(val result: OperationResult<User>) : ActionResult()
    data class RefreshConversation(val result: OperationResult<ConversationModel>) : ActionResult()
    data class CreateUser(
        val settings: ConversationKitSettings,
        val config: Config,
        val result: OperationResult<User>,
        val clientId: String
    ) : ActionResult()
    data class PrepareMessage(
        val message: Message,
        val conversationId: String,
        val conversation: ConversationModel?
    ) : ActionResult()
    /**
     * message is the message as it now stands in the conversation, FAILED after a failed send,
     * beside the OperationResult of the send itself.
     */
    data class SendMessage(
        val result: OperationResult<Message>,
        val conversationId: String,
        val message: Message?,
        val conversation: ConversationModel?
    ) : ActionResult()
    data class Conversation(val activity: Activity, val conversation: ConversationModel?) : ActionResult()
    data class MessageReceived(
        val message: Message,
        val conversationId: String,
        val conversation: ConversationModel?
    ) : ActionResult()
    /**
     * fromLocalState tells whether the stored copy answered rather than the server.
     */
    data class GetConversation(
        val result: OperationResult<ConversationModel>,
        val fromLocalState: Boolean
    ) : ActionResult()
    data class Revoke(
        val settings: ConversationKitSettings,
        val config: Config,
        val result: OperationResult<Unit>
    ) : ActionResult()
    data class Fetch(val payload: Any?) : ActionResult()
    data class Relay(val payload: Any?) : ActionResult()
    /**
     * Token answers the server registration of a push token, with its outcome; PushToken answers
     * the storing of a token.
     */
    data class Token(val result: OperationResult<Unit>, val pushToken: String) : ActionResult()
    data class PushToken(val pushToken: String) : ActionResult()
}
