/*
 * Writes the user to user.json, replacing any earlier copy; clear deletes that file and leaves the
 * folder.
 */
package conversation.kit.core.internal.app

import conversation.kit.core.internal.writeJson
import zendesk.conversationkit.android.model.User
import java.io.File

/** Keeps the user as JSON in [folder]. */
class AppStorage(folder: File) {
    private val file = File(folder, "user.json")

    fun setUser(user: User) = file.writeJson(user)

    fun clear() {
        file.delete()
    }
}
