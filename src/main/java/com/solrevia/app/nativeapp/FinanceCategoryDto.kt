/*
 * Holds one finance category; kind defaults to "expense" and active defaults to 1.
 */
package com.solrevia.app.nativeapp

data class FinanceCategoryDto(
    val id: Long = 0,
    val name: String = "",
    val kind: String = "expense",
    val active: Int = 1
)
