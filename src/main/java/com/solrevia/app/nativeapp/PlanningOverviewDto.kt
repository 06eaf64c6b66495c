package com.solrevia.app.nativeapp

/**
 * Missing lists read as empty, never null.
 */
data class PlanningOverviewDto(
    val ok: Boolean = false,
    val budgets: List<BudgetOverviewDto> = emptyList(),
    val goals: List<GoalOverviewDto> = emptyList(),
    val calendar: List<CalendarItemDto> = emptyList(),
)
