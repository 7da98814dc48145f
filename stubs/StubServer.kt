// The server's stand-in: the real server can't be had here, so this small in-memory server does its work
// for the REST paths and the Bayeux endpoint `/faye` that the SDK calls, on loopback. It prints one line a change.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import conversation.kit.core.internal.kitMoshi
import zendesk.conversationkit.android.internal.faye.BayeuxMessage
import zendesk.conversationkit.android.internal.rest.model.ActivityDataRequestDto
import zendesk.conversationkit.android.internal.rest.model.AppUserDto
import zendesk.conversationkit.android.internal.rest.model.AppUserResponseDto
import zendesk.conversationkit.android.internal.rest.model.ConversationDto
import zendesk.conversationkit.android.internal.rest.model.ConversationResponseDto
import zendesk.conversationkit.android.internal.rest.model.MessageDto
import zendesk.conversationkit.android.internal.rest.model.ParticipantDto
import zendesk.conversationkit.android.internal.rest.model.SendMessageRequestDto
import zendesk.conversationkit.android.internal.rest.model.SendMessageResponseDto
import zendesk.conversationkit.android.internal.rest.model.UpdatePushTokenDto
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

class StubServer(private val appId: String) {
    class StubUser(val id: String, val credential: String, val givenName: String?, val surname: String?)

    val users = mutableMapOf<String, StubUser>()
    val conversations = mutableMapOf<String, ConversationDto>()
    val pushTokens = mutableMapOf<String, String>()
    val subscriptions = mutableMapOf<String, String>()
    private val clients = mutableSetOf<String>()
    private lateinit var server: HttpServer

    /** Seeds a user and the conversations that they take part in. */
    fun addUser(user: StubUser, vararg conversationIds: String) {
        users[user.id] = user
        for (id in conversationIds) {
            conversations[id] = ConversationDto(id, null, listOf(ParticipantDto("p-${user.id}", user.id, 0, null)), emptyList())
        }
    }

    /** Starts on [port] (0: any free one) and returns the base URL. */
    fun start(port: Int): String {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange ->
            val (status, body) = try {
                route(exchange)
            } catch (e: Exception) {
                400 to null
            }
            val bytes = body?.let { kitMoshi.adapter(Any::class.java).toJson(it).toByteArray() }
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
            exchange.responseBody.use { out -> bytes?.let(out::write) }
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}"
    }

    fun stop() = server.stop(0)

    private inline fun <reified T> HttpExchange.read(): T =
        kitMoshi.adapter(T::class.java).fromJson(requestBody.reader().readText())!!

    private fun route(exchange: HttpExchange): Pair<Int, Any?> {
        val path = exchange.requestURI.path
        if (path == "/faye") return 200 to exchange.read<Array<BayeuxMessage>>().map(::bayeux)
        val user = users.values.find { exchange.requestHeaders.getFirst("Authorization") == "Bearer ${it.credential}" }
            ?: return 401 to null
        val (kind, id, sub, clientId) = Regex("/v2/apps/$appId/(appusers|conversations)/([^/]+)(/messages|/activity|/clients)?/?([^/]*)")
            .matchEntire(path)?.destructured ?: return 404 to null
        val conversation = conversations[id]?.takeIf { c -> c.participants.any { it.userId == user.id } }
        if (if (kind == "appusers") id != user.id else conversation == null) return 404 to null
        val now = System.currentTimeMillis()
        return when ("${exchange.requestMethod} $kind$sub") {
            "GET appusers" -> 200 to AppUserResponseDto(
                AppUserDto(user.id, user.givenName, user.surname),
                conversations.values.filter { c -> c.participants.any { it.userId == user.id } }
                    .map { it.copy(messages = it.messages.takeLast(1)) }
            )
            "PUT appusers/clients" -> {
                pushTokens[clientId] = exchange.read<UpdatePushTokenDto>().pushToken
                println("push token of client $clientId: ${pushTokens[clientId]}")
                200 to emptyMap<String, String>()
            }
            "GET conversations" -> 200 to ConversationResponseDto(conversation!!)
            "POST conversations/messages" -> {
                val request = exchange.read<SendMessageRequestDto>()
                val name = listOfNotNull(user.givenName, user.surname).joinToString(" ")
                val message = MessageDto(UUID.randomUUID().toString(), user.id, name, now, request.author.client.id, request.message.text)
                conversations[id] = conversation!!.copy(messages = conversation.messages + message)
                println("message ${message.id} stored in $id: ${message.text}")
                201 to SendMessageResponseDto(listOf(message))
            }
            "POST conversations/activity" -> {
                if (exchange.read<ActivityDataRequestDto>().activity.type == "conversation:read") {
                    conversations[id] = conversation!!.copy(participants = conversation.participants.map {
                        if (it.userId == user.id) it.copy(unreadCount = 0, lastRead = now) else it
                    })
                    println("conversation $id read by ${user.id}")
                }
                200 to emptyMap<String, String>()
            }
            else -> 404 to null
        }
    }

    private fun bayeux(message: BayeuxMessage): BayeuxMessage {
        val clientId = message.clientId
        // Only handshake, subscribe and disconnect get a real answer here. A Bayeux /meta/connect,
        // which the Bayeux protocol has clients send to poll for deliveries, falls to the else
        // branch and fails with 400::Unknown channel. Nothing is ever published on a subscribed
        // channel, so a client of this stub never receives pushed events, unlike a Bayeux server.
        return when (message.channel) {
            "/meta/handshake" -> {
                val id = UUID.randomUUID().toString()
                clients += id
                println("bayeux client $id connected")
                BayeuxMessage(message.channel, id, successful = true)
            }
            "/meta/subscribe" -> {
                val user = users.values.find { message.subscription == "/sdk/apps/$appId/appusers/${it.id}" }
                if (clientId !in clients || user == null || message.ext?.get("credential") != user.credential) {
                    BayeuxMessage(message.channel, clientId, successful = false, error = "401::Unauthorized")
                } else {
                    subscriptions[clientId!!] = message.subscription!!
                    println("bayeux client $clientId subscribed to ${message.subscription}")
                    BayeuxMessage(message.channel, clientId, message.subscription, successful = true)
                }
            }
            "/meta/disconnect" -> {
                clients.remove(clientId)
                subscriptions.remove(clientId)
                println("bayeux client $clientId disconnected")
                BayeuxMessage(message.channel, clientId, successful = true)
            }
            else -> BayeuxMessage(message.channel, clientId, successful = false, error = "400::Unknown channel")
        }
    }
}

/** Arguments: port, app id, user id, credential, given name, surname, then the user's conversation ids. */
fun main(args: Array<String>) {
    val stub = StubServer(args[1])
    stub.addUser(StubServer.StubUser(args[2], args[3], args[4], args[5]), *args.drop(6).toTypedArray())
    println("the server's stand-in listens on ${stub.start(args[0].toInt())}")
}
