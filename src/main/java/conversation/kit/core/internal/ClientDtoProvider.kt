/*
 * Describes this client by id, integration and optional push token, with the platform always jvm.
 */
package conversation.kit.core.internal

import zendesk.conversationkit.android.internal.rest.model.ClientDto

class ClientDtoProvider {
    /** This client, on the JVM platform. */
    fun buildClientDto(integrationId: String, clientId: String, pushToken: String?): ClientDto =
        ClientDto(clientId, integrationId, pushToken, "jvm")
}
