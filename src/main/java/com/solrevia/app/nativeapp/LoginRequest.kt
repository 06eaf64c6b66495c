package com.solrevia.app.nativeapp

data class LoginRequest(
    val username: String,
    val password: String,
)
