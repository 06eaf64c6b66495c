/*
 * Groups the account, card and category lists under an ok flag; each list defaults to empty.
 */
package com.solrevia.app.nativeapp

data class FinanceContextDto(
    val ok: Boolean = false,
    val accounts: List<FinanceAccountDto> = emptyList(),
    val cards: List<FinanceCardDto> = emptyList(),
    val categories: List<FinanceCategoryDto> = emptyList()
)
