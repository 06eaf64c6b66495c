/*
 * Holds one finance account decoded by Gson, which maps the snake_case balance key onto
 * currentBalance.
 */
package com.solrevia.app.nativeapp

import com.google.gson.annotations.SerializedName

data class FinanceAccountDto(
    val id: Long = 0,
    val name: String = "",
    val type: String = "",
    @SerializedName("current_balance")
    val currentBalance: Double = 0.0,
    val active: Int = 1
)
