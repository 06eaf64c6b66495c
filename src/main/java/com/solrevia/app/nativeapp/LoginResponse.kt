/*
 * Holds a login reply parsed by Gson, reading the two token fields from snake_case JSON keys.
 */
package com.solrevia.app.nativeapp

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    val ok: Boolean = false,
    val user: UserDto? = null,
    @SerializedName("access_token") val accessToken: String? = null,
    @SerializedName("token_type") val tokenType: String? = null,
    val error: String? = null,
)
