/*
 * Carries the fields of a transaction being entered, and accountId may stay null.
 */
package com.solrevia.app.nativeapp

data class NewTransactionDraft(
    val type: String,
    val description: String,
    val amount: Double,
    val dueDate: String,
    val category: String,
    val status: String,
    val accountId: Long? = null,
)
