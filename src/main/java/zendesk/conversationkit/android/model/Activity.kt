/*
 * Pairs activity types and author roles with their wire strings. Activity, a reported activity,
 * leaves lastRead, role and userId nullable; the tests show a read with no role ignored.
 */
package zendesk.conversationkit.android.model

/** An activity type and its wire name. */
enum class ActivityType(val type: String) {
    TYPING_START("typing:start"),
    TYPING_STOP("typing:stop"),
    CONVERSATION_READ("conversation:read")
}

/** Who took part: the user or the business, with its wire name. */
enum class AuthorType(val value: String) {
    USER("user"),
    BUSINESS("business")
}

/** A received activity: its type, conversation, read time, and who read (role and user id). */
data class Activity(val type: ActivityType, val conversationId: String, val lastRead: Long?, val role: AuthorType?, val userId: String?)
