/*
 * Holds one goal's target and current amounts, progress and optional target date, read from
 * snake_case JSON; absent keys keep these defaults.
 */
package com.solrevia.app.nativeapp

import com.google.gson.annotations.SerializedName

data class GoalOverviewDto(
    val id: Long = 0,
    val name: String = "",
    @SerializedName("target_amount")
    val targetAmount: Double = 0.0,
    @SerializedName("current_amount")
    val currentAmount: Double = 0.0,
    val progress: Int = 0,
    @SerializedName("target_date")
    val targetDate: String? = null
)
