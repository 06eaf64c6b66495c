package com.solrevia.app.nativeapp

/**
 * Exception that carries only a message text, with no wrapped cause.
 */
class ApiException(message: String) : Exception(message)
