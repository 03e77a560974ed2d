/*
 * Declares the HTTP routes the device calls; Retrofit turns them into suspend functions once
 * NetworkModule creates this interface. Bodies go through the Gson instance in RetrofitClient, and
 * the interceptor there replaces each request's host with the current base URL, so the paths here
 * are relative.
 */
package ru.ixdaza.mdm.data.network

import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import ru.ixdaza.mdm.data.model.AndroidData
import ru.ixdaza.mdm.data.model.AppUpdateDto
import ru.ixdaza.mdm.data.model.BroadcastAuthResponse
import ru.ixdaza.mdm.data.model.CrashReport
import ru.ixdaza.mdm.data.model.LogData
import ru.ixdaza.mdm.data.model.MessageBody
import ru.ixdaza.mdm.data.model.ResponseData
import ru.ixdaza.mdm.data.model.ResponseUpdate
import ru.ixdaza.mdm.data.model.SignalResponse
import ru.ixdaza.mdm.data.model.TokenRefreshDto
import ru.ixdaza.mdm.data.model.TurnResponse

/**
 * Every call except enrollment takes the raw Authorization header value from the caller. Responses
 * are returned as Response, so non-2xx statuses must be checked by the caller rather than arriving
 * as exceptions. Map bodies keep their declared value type, since Retrofit refuses wildcards.
 */
@JvmSuppressWildcards
interface ApiService {
    /**
     * Signed enrollment: the signature is appended as a URL-encoded query parameter, while the
     * device data goes in the JSON body.
     */
    @POST("api/device/enroll")
    suspend fun sendDeviceInfo(
        @Query("signature") signature: String,
        @Body data: AndroidData
    ): Response<ResponseData>

    /**
     * Same route without the query parameter. Kotlin picks between the two overloads by argument
     * count, and both reach one server endpoint.
     */
    @POST("api/device/enroll")
    suspend fun sendDeviceInfo(@Body data: AndroidData): Response<ResponseData>

    /**
     * The body is a free-form map, so the server's expected keys are not checked at compile time;
     * Gson writes whatever values the caller puts in.
     */
    @POST("api/device/tick")
    suspend fun updateDeviceInfo(
        @Header("Authorization") token: String,
        @Body data: Map<String, Any>
    ): Response<ResponseUpdate>

    @POST("api/device/release")
    suspend fun updateToken(
        @Header("Authorization") token: String
    ): Response<TokenRefreshDto>

    @POST("api/device/feedback")
    suspend fun sendMessage(
        @Header("Authorization") token: String,
        @Body message: MessageBody
    ): Response<ResponseData>

    @POST("api/device/log")
    suspend fun uploadLog(
        @Header("Authorization") token: String,
        @Body data: LogData
    ): Response<ResponseData>

    /**
     * Shares its route with uploadLog, but the RequestBody is passed through without Gson
     * conversion, so the caller chooses both the bytes and the content type.
     */
    @POST("api/device/log")
    suspend fun uploadProfileApplyResult(
        @Header("Authorization") token: String,
        @Body body: RequestBody
    ): Response<ResponseData>

    /**
     * The leading slash resolves against the host root rather than the base URL's path. Because
     * the base in RetrofitClient has no path, this route still lands beside the others.
     */
    @POST("/api/device/report")
    suspend fun uploadReport(
        @Header("Authorization") token: String,
        @Body crashReport: CrashReport
    ): Response<ResponseData>

    // --- REMOTE CONTROL ENDPOINTS ---

    suspend fun uploadSnapshot(
        @Header("Authorization") token: String,
        @Body body: Map<String, Any>
    ): Response<Unit>

    // 1. Получить TURN серверы
    @GET("api/device/remote-control/turn-credentials")
    suspend fun getTurn(@Header("Authorization") token: String): Response<TurnResponse>

    // 2. Обмен сигналами (Offer -> Answer)
    @POST("api/device/remote-control/sessions/{sessionId}/signal")
    suspend fun sendSignal(
        @Header("Authorization") token: String,
        @Path("sessionId") sessionId: String,
        @Body body: Map<String, Any>
    ): Response<SignalResponse>

    // 3. Подтверждение подключения
    @POST("api/device/remote-control/sessions/{sessionId}/join")
    suspend fun joinRemoteSession(
        @Header("Authorization") token: String,
        @Path("sessionId") sessionId: String,
        @Body body: Map<String, Any> = emptyMap()
    ): Response<Unit>

    // 4. Авторизация broadcasting
    @POST("api/device/broadcasting/auth")
    suspend fun authBroadcasting(
        @Header("Authorization") token: String,
        @Body body: Map<String, Any>
    ): Response<BroadcastAuthResponse>

    /**
     * Package name and version are sent as URL-encoded query parameters. The version is a plain
     * string, so its format is up to the caller.
     */
    @GET("api/device/check-update")
    suspend fun checkUpdate(
        @Header("Authorization") auth: String,
        @Query("package") packageName: String,
        @Query("version") version: String
    ): Response<AppUpdateDto>
}
