/*
 * Builds one Retrofit UserApi and puts a Bearer Authorization header on every request through an
 * OkHttp interceptor, so no endpoint takes the credential itself. The user id fixed at
 * construction fills the appusers paths, while conversation calls take their id per call. Each
 * public method runs through decoding, so a malformed body reaches callers as
 * JsonDecodingException. HTTP errors and I/O failures pass through unchanged.
 */
package conversation.kit.core.internal.rest

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonEncodingException
import conversation.kit.core.internal.kitRetrofit
import okhttp3.OkHttpClient
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import serialization.json.core.JsonDecodingException
import zendesk.conversationkit.android.internal.rest.model.ActivityDataRequestDto
import zendesk.conversationkit.android.internal.rest.model.AppUserResponseDto
import zendesk.conversationkit.android.internal.rest.model.ConversationResponseDto
import zendesk.conversationkit.android.internal.rest.model.SendMessageRequestDto
import zendesk.conversationkit.android.internal.rest.model.SendMessageResponseDto
import zendesk.conversationkit.android.internal.rest.model.UpdatePushTokenDto

/**
 * The user's calls to the server's REST API, signed with the user's [credential]. An HTTP error status
 * is thrown as retrofit2.HttpException; a body that is not the expected JSON as [JsonDecodingException].
 */
class UserRestClient(baseUrl: String, appId: String, private val userId: String, credential: String) {
    /**
     * Once kitRetrofit adds the slash, the base ends in /v2/apps/{appId}/. For app "a", the path
     * conversations/c1 then resolves to {baseUrl}/v2/apps/a/conversations/c1.
     */
    private val api: UserApi = kitRetrofit(
        "${baseUrl.trimEnd('/')}/v2/apps/$appId",
        OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $credential").build())
        }.build()
    ).create(UserApi::class.java)

    suspend fun getAppUser(): AppUserResponseDto = decoding { api.getAppUser(userId) }

    suspend fun getConversation(conversationId: String): ConversationResponseDto =
        decoding { api.getConversation(conversationId) }

    suspend fun sendMessage(conversationId: String, dto: SendMessageRequestDto): SendMessageResponseDto =
        decoding { api.sendMessage(conversationId, dto) }

    suspend fun updatePushToken(clientId: String, dto: UpdatePushTokenDto) =
        decoding { api.updatePushToken(userId, clientId, dto) }

    suspend fun sendActivityData(conversationId: String, dto: ActivityDataRequestDto) =
        decoding { api.sendActivityData(conversationId, dto) }

    /**
     * Because decoding is inline, the lambda can call the suspend API methods from the suspend
     * callers above. Only Moshi's data and encoding errors are rethrown, wrapped with the original
     * as cause.
     */
    private inline fun <T> decoding(call: () -> T): T =
        try {
            call()
        } catch (e: JsonDataException) {
            throw JsonDecodingException(e)
        } catch (e: JsonEncodingException) {
            throw JsonDecodingException(e)
        }
}

/**
 * Paths have no leading slash, so they resolve under the base's /v2/apps/{appId}/ path instead of
 * replacing it. updatePushToken and sendActivityData declare no result, so only their status
 * matters.
 */
interface UserApi {
    @GET("appusers/{userId}")
    suspend fun getAppUser(@Path("userId") userId: String): AppUserResponseDto

    @GET("conversations/{id}")
    suspend fun getConversation(@Path("id") conversationId: String): ConversationResponseDto

    @POST("conversations/{id}/messages")
    suspend fun sendMessage(@Path("id") conversationId: String, @Body dto: SendMessageRequestDto): SendMessageResponseDto

    @PUT("appusers/{userId}/clients/{clientId}")
    suspend fun updatePushToken(
        @Path("userId") userId: String,
        @Path("clientId") clientId: String,
        @Body dto: UpdatePushTokenDto
    )

    @POST("conversations/{id}/activity")
    suspend fun sendActivityData(@Path("id") conversationId: String, @Body dto: ActivityDataRequestDto)
}
