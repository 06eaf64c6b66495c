package com.solrevia.app.nativeapp

/**
 * A missing "authenticated" reads as false, so the session is not restored.
 */
data class SessionResponse(
    val authenticated: Boolean = false,
    val user: UserDto? = null,
)
