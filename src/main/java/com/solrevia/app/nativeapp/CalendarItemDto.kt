/*
 * One dated calendar entry with an amount; type defaults to expense and status to pending.
 */
package com.solrevia.app.nativeapp

import com.google.gson.annotations.SerializedName

data class CalendarItemDto(
    val origin: String = "",
    val id: Long = 0,
    val description: String = "",
    val type: String = "expense",
    val amount: Double = 0.0,
    @SerializedName("due_date") val dueDate: String = "",
    val status: String = "pending",
)
