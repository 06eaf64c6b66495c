package com.solrevia.app.nativeapp

import com.google.gson.annotations.SerializedName

/**
 * One row of the unified list; key ("origin:id") is unique across origins, id only within one.
 */
data class UnifiedItemDto(
    val key: String = "",
    val origin: String = "",
    @SerializedName("origin_label") val originLabel: String = "",
    val id: Long = 0,
    val type: String = "expense",
    val description: String = "",
    val amount: Double = 0.0,
    @SerializedName("due_date") val dueDate: String = "",
    val status: String = "pending",
    val category: String = "",
)
