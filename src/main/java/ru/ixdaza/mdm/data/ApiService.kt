/*
 * Declares the Retrofit endpoints of the device management server, each path resolved against the
 * client's base URL. Enrollment sends either no credentials or only a signature query parameter,
 * while every other call takes the whole Authorization header value from its caller. Each call is
 * a suspend function returning Response, so HTTP error codes arrive as unsuccessful responses
 * rather than exceptions.
 */
package ru.ixdaza.mdm.data

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import ru.ixdaza.mdm.data.model.MessageBody
import ru.ixdaza.mdm.data.model.ResponseUpdate
import ru.ixdaza.mdm.data.model.TokenRefreshDto

interface ApiService {
    @POST("api/device/enroll")
    suspend fun sendDeviceInfo(
        @Body data: AndroidData
    ): Response<ResponseData<Any>>

    /**
     * Same enrollment endpoint with an added signature query parameter, and Kotlin overloading
     * lets both share one name.
     */
    @POST("api/device/enroll")
    suspend fun sendDeviceInfo(
        @Query("signature") signature: String,
        @Body data: AndroidData
    ): Response<ResponseData<Any>>

    @POST("api/device/tick")
    suspend fun updateDeviceInfo(
        @Header("Authorization") token: String,
        @Body data: Map<String, Any>
    ): Response<ResponseUpdate>

    @POST("api/device/release")
    suspend fun updateToken(@Header("Authorization") token: String): Response<TokenRefreshDto>

    @POST("api/device/feedback")
    suspend fun sendMessage(@Header("Authorization") token: String, @Body message: MessageBody): Response<ResponseData<Any>>

    @GET("api/device/check-update")
    suspend fun checkUpdate(
        @Header("Authorization") token: String,
        @Query("package") packageName: String,
        @Query("version") version: String
    ): Response<AppUpdateDto>

    @POST("api/device/log")
    suspend fun uploadLog(
        @Header("Authorization") token: String,
        @Body data: LogData
    ): Response<ResponseData<Any>>
}
