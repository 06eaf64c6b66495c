/*
 * Wraps financing rows with an ok flag; rows defaults to an empty list.
 */
package com.solrevia.app.nativeapp

data class FinancingListDto(
    val ok: Boolean = false,
    val rows: List<FinancingDto> = emptyList()
)
