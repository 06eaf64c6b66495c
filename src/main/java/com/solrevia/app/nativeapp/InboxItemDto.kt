/*
 * Holds one inbox transaction row read from snake_case JSON.
 */
package com.solrevia.app.nativeapp

import com.google.gson.annotations.SerializedName

/**
 * Absent keys keep these defaults, so a row without type or status counts as a pending expense.
 */
data class InboxItemDto(
    val id: Long = 0,
    val source: String = "",
    val description: String = "",
    val amount: Double = 0.0,
    @SerializedName("txn_date")
    val txnDate: String = "",
    @SerializedName("txn_type")
    val txnType: String = "expense",
    val status: String = "pending",
    @SerializedName("suggested_category")
    val suggestedCategory: String = ""
)
