/*
 * Requests that an ActionProcessor turns into ActionResults. The data objects take no arguments;
 * the other actions carry a payload or a conversation id. Because the class is abstract and not
 * sealed, a when over it needs an else branch, which the tests show answering Unsupported.
 */
package conversation.kit.core.internal

import zendesk.conversationkit.android.model.Activity
import zendesk.conversationkit.android.model.ActivityType
import zendesk.conversationkit.android.model.Message

/** What the app asks of the SDK. Open: the app may hand in actions that no processor knows. */
abstract class UserAction {
    data object CreateUserAction : UserAction()
    data object ConnectAction : UserAction()
    data object RefreshUserAction : UserAction()
    data object ClearUserAction : UserAction()
    data object RevokeUserAction : UserAction()
    data class Fetch(val payload: Any?) : UserAction()
    data class Relay(val payload: Any?) : UserAction()
    data class SendMessage(val message: Message, val conversationId: String) : UserAction()
    data class PrepareMessage(val message: Message, val conversationId: String) : UserAction()
    /**
     * The tests show a repeated message, or one whose source is this client's id, answered as
     * Ignored.
     */
    data class MessageReceived(val message: Message, val conversationId: String) : UserAction()
    data class UpdatePushToken(val pushToken: String) : UserAction()
    data class PushToken(val pushToken: String) : UserAction()
    data class RefreshConversation(val conversationId: String) : UserAction()
    data class GetConversation(val conversationId: String) : UserAction()
    /**
     * ActivityEvent reports an activity to the SDK, while ActivityData asks for one to be sent to
     * the server.
     */
    data class ActivityEvent(val activityData: Activity) : UserAction()
    data class ActivityData(val activityEvent: ActivityType, val conversationId: String) : UserAction()
}
