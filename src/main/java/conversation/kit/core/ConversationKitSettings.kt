/*
 * Carries the integration id; CreateUser and Revoke results echo it back.
 */
package conversation.kit.core

data class ConversationKitSettings(val integrationId: String)
