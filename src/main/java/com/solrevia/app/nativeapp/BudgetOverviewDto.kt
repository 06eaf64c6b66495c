/*
 * Describes one budget category with its limit, amount spent and a whole-number percent.
 */
package com.solrevia.app.nativeapp

import com.google.gson.annotations.SerializedName

data class BudgetOverviewDto(
    val id: Long = 0,
    val category: String = "",
    @SerializedName("limit_amount") val limitAmount: Double = 0.0,
    val spent: Double = 0.0,
    val percent: Int = 0,
)
