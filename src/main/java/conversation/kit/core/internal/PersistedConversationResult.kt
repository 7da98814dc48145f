/*
 * The three states of a stored conversation copy: absent, outdated or current, the last two
 * carrying the copy.
 */
package conversation.kit.core.internal

import zendesk.conversationkit.android.model.Conversation

sealed class PersistedConversationResult {
    data object Missing : PersistedConversationResult()
    data class Outdated(val conversation: Conversation) : PersistedConversationResult()
    data class UpToDate(val conversation: Conversation) : PersistedConversationResult()
}
