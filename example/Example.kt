// The app's part, as an example: it joins the real classes and runs the user's actions against a server.
package example

import conversation.kit.core.ConversationKitSettings
import conversation.kit.core.internal.ClientDtoProvider
import conversation.kit.core.internal.ConversationKitStorage
import conversation.kit.core.internal.UserAction
import conversation.kit.core.internal.app.AppStorage
import conversation.kit.core.internal.rest.UserRestClient
import kotlinx.coroutines.runBlocking
import user.actions.UserActionProcessor
import user.actions.UserStorage
import zendesk.conversationkit.android.internal.faye.FayeClient
import zendesk.conversationkit.android.model.ActivityType
import zendesk.conversationkit.android.model.App
import zendesk.conversationkit.android.model.Author
import zendesk.conversationkit.android.model.Config
import zendesk.conversationkit.android.model.Message
import zendesk.conversationkit.android.model.MessageStatus
import zendesk.conversationkit.android.model.User
import java.io.File
import java.util.UUID

/** Arguments: base URL, app id, user id, credential, conversation id, a folder for the stores, a text. */
fun main(args: Array<String>) = runBlocking {
    // Destructuring an Array reads elements 0 to 4, and args[5] and args[6] follow, so all seven
    // arguments are required; with fewer, the run stops with ArrayIndexOutOfBoundsException.
    val (baseUrl, appId, userId, credential, conversationId) = args
    // The three stores live in separate subfolders of this folder, so a later run with the same
    // folder reuses the stored client id, user and conversations.
    val folder = File(args[5])
    // The realtime and REST clients are signed with the same credential as the user they serve.
    val processor = UserActionProcessor(
        ConversationKitSettings("example-integration"),
        Config(App(appId)),
        User(userId, appId, null, null, credential, emptyList()),
        FayeClient(baseUrl, appId, userId, credential),
        UserRestClient(baseUrl, appId, userId, credential),
        UserStorage(File(folder, "conversations")),
        AppStorage(File(folder, "app")),
        ConversationKitStorage(File(folder, "client")),
        ClientDtoProvider()
    )
    val now = System.currentTimeMillis()
    // One random id serves as both the message id and its local id until the server's copy
    // replaces the message.
    val localId = UUID.randomUUID().toString()
    val message = Message(localId, Author(userId, null), MessageStatus.PENDING, now, now, localId, null, args[6])
    // Runs the actions one at a time, each awaited before the next. The conversation is fetched
    // before the message is prepared and sent, the push token is stored before it is registered,
    // and ClearUserAction ends the realtime session last.
    listOf(
        UserAction.ConnectAction,
        UserAction.RefreshUserAction,
        UserAction.GetConversation(conversationId),
        UserAction.PrepareMessage(message, conversationId),
        UserAction.SendMessage(message, conversationId),
        UserAction.ActivityData(ActivityType.CONVERSATION_READ, conversationId),
        UserAction.PushToken("example-push-token"),
        UserAction.UpdatePushToken("example-push-token"),
        UserAction.ClearUserAction
    ).forEach { println("$it -> ${processor.process(it)}") }
}
