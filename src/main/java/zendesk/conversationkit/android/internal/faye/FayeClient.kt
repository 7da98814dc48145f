/*
 * Speaks Bayeux over plain HTTP POSTs to {baseUrl}/faye; each POST sends one message and reads the
 * first reply. The clientId from the handshake is kept and sent with the subscribe and disconnect
 * messages, so connect must come first. send never throws: it logs a failure or refusal and
 * answers null, so a failed subscribe still leaves the client id set.
 */
package zendesk.conversationkit.android.internal.faye

import conversation.kit.core.internal.kitRetrofit
import conversation.logging.Logger
import retrofit2.http.Body
import retrofit2.http.POST

/** The realtime client: a Bayeux session on `{baseUrl}/faye`, subscribed to the user's channel. */
class FayeClient(baseUrl: String, private val appId: String, private val userId: String, private val credential: String) {
    private val api: FayeApi = kitRetrofit(baseUrl).create(FayeApi::class.java)
    private var clientId: String? = null

    /** Connects: a handshake, then a subscription to the user's channel. */
    suspend fun connect() {
        // A failed handshake returns here and leaves any earlier client id untouched.
        val handshake = send(BayeuxMessage("/meta/handshake", version = "1.0", supportedConnectionTypes = listOf("long-polling")))
            ?: return
        clientId = handshake.clientId
        send(BayeuxMessage("/meta/subscribe", clientId, "/sdk/apps/$appId/appusers/$userId", ext = mapOf("credential" to credential)))
    }

    /** Disconnects the session, if there is one. */
    suspend fun disconnect() {
        val id = clientId ?: return
        // The id is cleared before sending, so a repeated disconnect does nothing even when this
        // one fails.
        clientId = null
        send(BayeuxMessage("/meta/disconnect", id))
    }

    private suspend fun send(message: BayeuxMessage): BayeuxMessage? {
        val reply = try {
            api.send(listOf(message)).firstOrNull()
        } catch (e: Exception) {
            Logger.error("FayeClient", "${message.channel} failed", e)
            return null
        }
        // Only successful == true counts; an empty reply list, or a null or false flag, is logged
        // with the server's error.
        if (reply?.successful != true) {
            Logger.error("FayeClient", "${message.channel} refused: ${reply?.error}", null)
            return null
        }
        return reply
    }
}

interface FayeApi {
    @POST("faye")
    suspend fun send(@Body messages: List<BayeuxMessage>): List<BayeuxMessage>
}

data class BayeuxMessage(
    val channel: String,
    val clientId: String? = null,
    val subscription: String? = null,
    val successful: Boolean? = null,
    val error: String? = null,
    val ext: Map<String, String>? = null,
    val version: String? = null,
    val supportedConnectionTypes: List<String>? = null
)
