/*
 * Generic reply: ok defaults to false, and message and error may be null.
 */
package com.solrevia.app.nativeapp

data class BasicResponse(
    val ok: Boolean = false,
    val message: String? = null,
    val error: String? = null,
)
