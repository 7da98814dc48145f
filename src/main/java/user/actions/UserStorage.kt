/*
 * Saving overwrites {id}.json for the conversation's id. getConversation answers null when that
 * file is missing, and clear deletes the whole folder with every stored conversation.
 */
package user.actions

import conversation.kit.core.internal.readJson
import conversation.kit.core.internal.writeJson
import zendesk.conversationkit.android.model.Conversation
import java.io.File

/** Keeps each conversation as a JSON file in [folder]. */
class UserStorage(private val folder: File) {
    fun saveConversation(conversation: Conversation) = file(conversation.id).writeJson(conversation)

    fun getConversation(id: String): Conversation? = file(id).readJson()

    fun clear() {
        folder.deleteRecursively()
    }

    private fun file(id: String) = File(folder, "$id.json")
}
