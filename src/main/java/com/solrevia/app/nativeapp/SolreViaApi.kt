/*
 * Declares Retrofit endpoints as suspend calls wrapped in Response, so non-2xx replies come back
 * to callers instead of being thrown.
 */
package com.solrevia.app.nativeapp

import com.google.gson.JsonObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface SolreViaApi {
    @GET("api/session")
    suspend fun session(): Response<SessionResponse>

    @POST("api/login")
    suspend fun login(@Body body: LoginRequest): Response<LoginResponse>

    @POST("api/logout")
    suspend fun logout(): Response<BasicResponse>

    /**
     * The reply stays a raw JsonObject for each caller to parse.
     */
    @POST("api/action")
    suspend fun action(@Body body: ActionRequest): Response<JsonObject>
}
