/*
 * Holds a user record parsed by Gson, mapping snake_case JSON keys onto these properties.
 */
package com.solrevia.app.nativeapp

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so keys missing from the JSON keep 0, empty text or null.
 */
data class UserDto(
    val id: Long = 0,
    val username: String = "",
    @SerializedName("display_name")
    val displayName: String = "",
    val role: String = "",
    @SerializedName("person_id")
    val personId: Long? = null
)
