/*
 * Runs UserActionProcessor end to end against a StubServer, with every store under a JUnit
 * temporary folder. Each test checks both the ActionResult and its side effects: the stub's state,
 * the stored files and processor.user. JUnit makes a new instance per test, so each test gets a
 * fresh stub and a fresh folder. Most tests first run GetConversation so that c1 is stored before
 * the action under test.
 */
package user.actions

import com.sun.net.httpserver.HttpServer
import conversation.kit.core.ConversationKitSettings
import conversation.kit.core.KitErrors
import conversation.kit.core.OperationResult
import conversation.kit.core.internal.ActionResult
import conversation.kit.core.internal.ClientDtoProvider
import conversation.kit.core.internal.ConversationKitStorage
import conversation.kit.core.internal.UserAction
import conversation.kit.core.internal.app.AppStorage
import conversation.kit.core.internal.isUnauthorized
import conversation.kit.core.internal.rest.UserRestClient
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import retrofit2.HttpException
import serialization.json.core.JsonDecodingException
import stubs.StubServer
import zendesk.conversationkit.android.internal.faye.FayeClient
import zendesk.conversationkit.android.internal.rest.model.MessageDto
import zendesk.conversationkit.android.model.Activity
import zendesk.conversationkit.android.model.ActivityType
import zendesk.conversationkit.android.model.App
import zendesk.conversationkit.android.model.Author
import zendesk.conversationkit.android.model.AuthorType
import zendesk.conversationkit.android.model.Config
import zendesk.conversationkit.android.model.Message
import zendesk.conversationkit.android.model.MessageStatus
import zendesk.conversationkit.android.model.Participant
import zendesk.conversationkit.android.model.User
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class UserActionProcessorTest {
    @TempDir
    lateinit var folder: File
    /**
     * A stub for app "app" holding user u1 and conversation c1; start(0) answers the base URL that
     * every processor here uses.
     */
    private val stub = StubServer("app").apply { addUser(StubServer.StubUser("u1", "secret", "Ada", "Lovelace"), "c1") }
    private val baseUrl = stub.start(0)
    private val settings = ConversationKitSettings("integration")
    private val config = Config(App("app"))
    private val processor by lazy { processor(baseUrl) }
    /**
     * Reads the client id from the same kit folder the processors use; whichever reads first
     * creates it, so the test and the processor see one id.
     */
    private val clientId get() = ConversationKitStorage(File(folder, "kit")).getClientId()
    /**
     * These paths match where AppStorage writes the user and where UserStorage writes c1.
     */
    private val userFile get() = File(folder, "app/user.json")
    private val conversationFile get() = File(folder, "user/c1.json")

    @AfterEach
    fun stop() = stub.stop()

    /**
     * Builds a processor for any server URL, credential or starting user. All processors built
     * here share the same store folders, so they see each other's files while each keeps its own
     * user.
     */
    private fun processor(
        url: String,
        credential: String = "secret",
        user: User = User("u1", "app", "Ada", "Lovelace", credential, emptyList())
    ) = UserActionProcessor(
        settings, config, user, FayeClient(url, "app", "u1", credential), UserRestClient(url, "app", "u1", credential),
        UserStorage(File(folder, "user")), AppStorage(File(folder, "app")), ConversationKitStorage(File(folder, "kit")),
        ClientDtoProvider()
    )

    private fun run(action: UserAction, on: UserActionProcessor = processor) = runBlocking { on.process(action) }

    /**
     * A pending message whose id is also its local id and its text, with received and created both
     * set to the given time and an empty author id.
     */
    private fun message(id: String, received: Long) = Message(id, Author("", null), MessageStatus.PENDING, received, received, id, null, id)

    /**
     * Casts to Success, so a Failure makes the test fail with ClassCastException.
     */
    private fun <T> OperationResult<T>.value() = (this as OperationResult.Success).value

    @Test
    fun `fetch and relay hand back their payload, an unknown action is unsupported`() {
        assertEquals(ActionResult.Fetch("p"), run(UserAction.Fetch("p")))
        assertEquals(ActionResult.Relay("p"), run(UserAction.Relay("p")))
        // An anonymous subclass stands for an action no processor knows; this compiles because
        // UserAction is open.
        assertEquals(ActionResult.Unsupported, run(object : UserAction() {}))
    }

    @Test
    fun `create user fails with this client's id`() {
        val failure = OperationResult.Failure(KitErrors.Defaults.userNotCreated)
        assertEquals(ActionResult.CreateUser(settings, config, failure, clientId), run(UserAction.CreateUserAction))
    }

    @Test
    fun `connect subscribes to the user's channel, clear disconnects and keeps the stores`() {
        // Refreshing first writes user.json, so the check below shows that ClearUserAction left it
        // in place.
        run(UserAction.RefreshUserAction)
        run(UserAction.ConnectAction)
        assertEquals(listOf("/sdk/apps/app/appusers/u1"), stub.subscriptions.values.toList())
        assertEquals(ActionResult.Ignored, run(UserAction.ClearUserAction))
        assertTrue(stub.subscriptions.isEmpty())
        assertTrue(userFile.exists())
    }

    @Test
    fun `refresh user fetches and stores the user, keeping the credential`() {
        val user = (run(UserAction.RefreshUserAction) as ActionResult.RefreshUser).result.value()
        // The credential comes from the processor, since the response holds none.
        assertEquals(listOf("Ada", "Lovelace", "secret", "c1"), listOf(user.givenName, user.surname, user.credential, user.conversations.single().id))
        // The refreshed user replaces the processor's user in memory and is also written to
        // user.json.
        assertEquals(user, processor.user)
        assertTrue(userFile.readText().contains("Lovelace"))
    }

    @Test
    fun `revoke disconnects and clears the user and app stores`() {
        // Fetching c1 first writes its file, so the revoke has a conversation file to delete.
        run(UserAction.GetConversation("c1"))
        run(UserAction.ConnectAction)
        assertEquals(ActionResult.Revoke(settings, config, OperationResult.Success(Unit)), run(UserAction.RevokeUserAction))
        assertTrue(stub.subscriptions.isEmpty())
        assertFalse(userFile.exists() || conversationFile.exists())
    }

    @Test
    fun `a 401 revokes the user and clears the stores`() {
        val wrong = processor(baseUrl, "wrong")
        // Each of these actions reaches the server with the wrong credential, gets a 401 and
        // answers a Revoke result instead of its usual variant.
        for (action in listOf(
            UserAction.RefreshUserAction,
            UserAction.SendMessage(message("local", 1), "c1"),
            UserAction.GetConversation("c1"),
            UserAction.ActivityData(ActivityType.CONVERSATION_READ, "c1")
        )) {
            // The previous pass's revoke deleted both files, so each pass writes them again before
            // its action.
            AppStorage(File(folder, "app")).setUser(wrong.user)
            conversationFile.apply { parentFile.mkdirs() }.writeText("{}")
            val result = run(action, wrong) as ActionResult.Revoke
            assertTrue(isUnauthorized((result.result as OperationResult.Failure).cause))
            assertFalse(userFile.exists() || conversationFile.exists())
        }
    }

    @Test
    fun `a body that is not JSON answers a failure`() {
        // A JDK HttpServer on a system-chosen loopback port answers every path, the realtime one
        // included, with status 200 and the eight bytes "not json", so every decode fails.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { it.sendResponseHeaders(200, 8); it.responseBody.use { out -> out.write("not json".toByteArray()) } }
        server.start()
        val broken = processor("http://127.0.0.1:${server.address.port}")
        try {
            // Each action reaches a different endpoint, and all three must fail with
            // JsonDecodingException.
            for (action in listOf(UserAction.RefreshUserAction, UserAction.GetConversation("c1"), UserAction.SendMessage(message("local", 1), "c1"))) {
                // Each action answers its own result variant, so the OperationResult is taken from
                // whichever variant came back.
                val result = when (val r = run(action, broken)) {
                    is ActionResult.RefreshUser -> r.result
                    is ActionResult.GetConversation -> r.result
                    else -> (r as ActionResult.SendMessage).result
                }
                assertInstanceOf(JsonDecodingException::class.java, (result as OperationResult.Failure).cause)
            }
        } finally {
            // This runs even when an assertion above fails.
            server.stop(0)
        }
    }

    @Test
    fun `get conversation comes from the server once, then from local state`() {
        val first = run(UserAction.GetConversation("c1")) as ActionResult.GetConversation
        assertFalse(first.fromLocalState)
        assertEquals("c1", first.result.value().id)
        assertTrue(conversationFile.exists())
        // Equality of the whole result shows that the stored copy round-trips through JSON
        // unchanged.
        assertEquals(ActionResult.GetConversation(first.result, true), run(UserAction.GetConversation("c1")))
    }

    @Test
    fun `a conversation the user does not list, or an outdated copy, is not up to date`() {
        // Stores c1 and lists it on the lazy processor's user, which the next steps copy.
        run(UserAction.GetConversation("c1"))
        // A new processor whose user lists no conversations fetches from the server even though
        // c1's file exists.
        assertFalse((run(UserAction.GetConversation("c1"), processor(baseUrl)) as ActionResult.GetConversation).fromLocalState)
        // The listed copy gets a sent message m9 at time 9 that the stored file lacks, which makes
        // the stored copy outdated for the processor built next.
        val listed = processor.user.conversations.single().copy(messages = listOf(message("m9", 9).copy(status = MessageStatus.SENT)))
        val outdated = processor(baseUrl, user = processor.user.copy(conversations = listOf(listed)))
        assertTrue((run(UserAction.GetConversation("c1"), outdated) as ActionResult.GetConversation).fromLocalState)
        // With the outdated copy, GetConversation still answers from local state, but
        // PrepareMessage adds nothing and reports no conversation.
        assertNull((run(UserAction.PrepareMessage(message("local", 10), "c1"), outdated) as ActionResult.PrepareMessage).conversation)
    }

    @Test
    fun `prepare adds a pending message by the user, refresh keeps it beside the server's`() {
        run(UserAction.GetConversation("c1"))
        val prepared = run(UserAction.PrepareMessage(message("local", 2), "c1")) as ActionResult.PrepareMessage
        // The author becomes the user, with given name and surname joined by a space as the
        // display name, and the status stays pending.
        assertEquals(Author("u1", "Ada Lovelace") to MessageStatus.PENDING, prepared.message.author to prepared.message.status)
        // The stub's c1 starts empty, so the prepared message is the conversation's only message.
        assertEquals(listOf(prepared.message), prepared.conversation!!.messages)
        // Preparing the same local id again changes nothing.
        assertEquals(ActionResult.Ignored, run(UserAction.PrepareMessage(message("local", 2), "c1")))
        stub.conversations["c1"] = stub.conversations["c1"]!!.copy(
            messages = listOf(MessageDto("m1", "b", "Shop", 1, null, "hi"), MessageDto("m3", "b", "Shop", 3, null, "hi"))
        )
        val refreshed = (run(UserAction.RefreshConversation("c1")) as ActionResult.RefreshConversation).result.value()
        // Refresh merges the server's messages with the still-pending local one and orders them by
        // received, so times 1, 2 and 3 give m1, local, m3.
        assertEquals(listOf("m1", "local", "m3"), refreshed.messages.map { it.id })
        // The user's listed copy of c1 holds only the last server message, like the conversations
        // in the user response.
        assertEquals("m3", processor.user.conversations.single().messages.single().id)
    }

    @Test
    fun `send posts the message and puts the server's copy in its place`() {
        run(UserAction.GetConversation("c1"))
        run(UserAction.PrepareMessage(message("local", 1), "c1"))
        val sent = run(UserAction.SendMessage(message("local", 1), "c1")) as ActionResult.SendMessage
        val stored = stub.conversations["c1"]!!.messages.single()
        // The stub records this client's id as the message source; the text is the helper's, equal
        // to the local id.
        assertEquals(listOf(clientId, "local"), listOf(stored.source, stored.text))
        val message = sent.result.value()
        // The answer is the server's copy, with the server id and SENT status, keeping the local
        // id and creation time 1 as MessageMapper.fromDto does.
        assertEquals(listOf(stored.id, MessageStatus.SENT, "local", 1L), listOf(message.id, message.status, message.localId, message.created))
        // The sent message replaces the pending one, not sits beside it, in the result, in the
        // user's listed copy and in the stored file.
        assertEquals(listOf(message), sent.conversation!!.messages)
        assertEquals(listOf(message), processor.user.conversations.single().messages)
        assertEquals(listOf(stored.id), UserStorage(File(folder, "user")).getConversation("c1")!!.messages.map { it.id })
    }

    @Test
    fun `a failed send leaves the message failed in the conversation`() {
        run(UserAction.GetConversation("c1"))
        run(UserAction.PrepareMessage(message("local", 1), "c1"))
        // Removing c1 from the stub makes the post fail with an HTTP error status.
        stub.conversations.remove("c1")
        val failed = run(UserAction.SendMessage(message("local", 1), "c1")) as ActionResult.SendMessage
        assertInstanceOf(HttpException::class.java, (failed.result as OperationResult.Failure).cause)
        // The failed message keeps its place in the conversation and is now marked FAILED.
        assertEquals(MessageStatus.FAILED, failed.message!!.status)
        assertEquals(listOf(failed.message), failed.conversation!!.messages)
    }

    @Test
    fun `a received message is added once, a duplicate is ignored`() {
        run(UserAction.GetConversation("c1"))
        val incoming = message("m1", 1).copy(author = Author("b", "Shop"))
        val received = run(UserAction.MessageReceived(incoming, "c1")) as ActionResult.MessageReceived
        assertEquals(MessageStatus.SENT, received.message.status)
        assertEquals(listOf(received.message), received.conversation!!.messages)
        assertTrue(conversationFile.readText().contains("m1"))
        assertEquals(ActionResult.Ignored, run(UserAction.MessageReceived(incoming, "c1")))
        // A message whose source is this client's own id is ignored too, even with a new id.
        val echo = message("m2", 2).copy(author = Author("b", "Shop"), source = clientId)
        assertEquals(ActionResult.Ignored, run(UserAction.MessageReceived(echo, "c1")))
    }

    @Test
    fun `a read by the user resets their unread count, a read by the business sets only businessLastRead`() {
        run(UserAction.GetConversation("c1"))
        // A read by u1 at time 5 resets u1's unread count to 0 and sets lastRead to 5 in
        // participants, in myself and in the user's listed copy.
        val read = (run(UserAction.ActivityEvent(Activity(ActivityType.CONVERSATION_READ, "c1", 5, AuthorType.USER, "u1"))) as ActionResult.Conversation).conversation!!
        val participant = Participant("p-u1", "u1", 0, 5)
        assertEquals(listOf(participant), read.participants)
        assertEquals(participant, read.myself)
        assertEquals(read, processor.user.conversations.single())
        // A business read changes only businessLastRead and leaves the user's participant as it
        // was.
        val business = run(UserAction.ActivityEvent(Activity(ActivityType.CONVERSATION_READ, "c1", 7, AuthorType.BUSINESS, null))) as ActionResult.Conversation
        assertEquals(read.copy(businessLastRead = 7), business.conversation)
        // Typing is ignored, and so is a read with no role.
        assertEquals(ActionResult.Ignored, run(UserAction.ActivityEvent(Activity(ActivityType.TYPING_START, "c1", null, AuthorType.USER, "u1"))))
        assertEquals(ActionResult.Ignored, run(UserAction.ActivityEvent(Activity(ActivityType.CONVERSATION_READ, "c1", 9, null, null))))
    }

    @Test
    fun `activity data posts a read to the server`() {
        // Gives the user's participant two unread messages on the server, so the read below has
        // something to reset.
        stub.conversations["c1"] = stub.conversations["c1"]!!.let { it.copy(participants = it.participants.map { p -> p.copy(unreadCount = 2) }) }
        // The processor answers Ignored even though the server state changes.
        assertEquals(ActionResult.Ignored, run(UserAction.ActivityData(ActivityType.CONVERSATION_READ, "c1")))
        val participant = stub.conversations["c1"]!!.participants.single()
        assertEquals(0, participant.unreadCount)
        assertNotNull(participant.lastRead)
    }

    @Test
    fun `a push token is stored, then registered for this client`() {
        // PushToken stores the token in the kit store and echoes it back.
        assertEquals(ActionResult.PushToken("t"), run(UserAction.PushToken("t")))
        assertEquals("t", ConversationKitStorage(File(folder, "kit")).getPushToken())
        // UpdatePushToken registers the token with the server under this client's id and answers
        // the outcome together with the token.
        assertEquals(ActionResult.Token(OperationResult.Success(Unit), "t"), run(UserAction.UpdatePushToken("t")))
        assertEquals(mapOf(clientId to "t"), stub.pushTokens)
    }
}
