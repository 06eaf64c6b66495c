/*
 * Carries an action name plus a key-value payload, which is empty by default.
 */
package com.solrevia.app.nativeapp

data class ActionRequest(
    val action: String,
    val payload: Map<String, Any?> = emptyMap(),
)
