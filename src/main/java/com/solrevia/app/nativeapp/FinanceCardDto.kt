/*
 * Holds one card record decoded by Gson, which maps the snake_case closing-day, due-day and limit
 * keys onto these properties.
 */
package com.solrevia.app.nativeapp

import com.google.gson.annotations.SerializedName

data class FinanceCardDto(
    val id: Long = 0,
    val name: String = "",
    @SerializedName("closing_day")
    val closingDay: Int = 1,
    @SerializedName("due_day")
    val dueDay: Int = 10,
    @SerializedName("limit_amount")
    val limitAmount: Double = 0.0,
    val active: Int = 1
)
