package conversation.kit.core.internal

import zendesk.conversationkit.android.internal.rest.model.ClientDto

class ClientDtoProvider {
    fun buildClientDto(integrationId: String, clientId: String, pushToken: String?): ClientDto =
        ClientDto(clientId, integrationId, pushToken, PLATFORM)

    private companion object {
        const val PLATFORM = "jvm"
    }
}
