/*
 * A user with their names, credential and the conversations the server lists.
 */
package zendesk.conversationkit.android.model

data class User(
    val id: String,
    val appId: String,
    val givenName: String?,
    val surname: String?,
    val credential: String,
    val conversations: List<Conversation>
)
