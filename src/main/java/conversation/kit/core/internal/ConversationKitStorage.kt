/*
 * Every getter reads the file again. The first read with no file creates a record with a random
 * UUID and writes it, so the client id stays fixed while the file lasts. setPushToken keeps that
 * id.
 */
package conversation.kit.core.internal

import java.io.File
import java.util.UUID

/** This client's id and push token, kept in one JSON file in [folder]. */
class ConversationKitStorage(folder: File) {
    private val file = File(folder, "client.json")

    fun getClientId(): String = read().clientId

    fun getPushToken(): String? = read().pushToken

    fun setPushToken(token: String) = file.writeJson(read().copy(pushToken = token))

    private fun read(): StoredClient =
        file.readJson() ?: StoredClient(UUID.randomUUID().toString()).also { file.writeJson(it) }
}

data class StoredClient(val clientId: String, val pushToken: String? = null)
