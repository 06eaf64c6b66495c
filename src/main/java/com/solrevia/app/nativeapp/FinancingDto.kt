/*
 * Holds one financing record decoded by Gson, which maps the snake_case amount, installment-count
 * and due-date keys onto camelCase properties.
 */
package com.solrevia.app.nativeapp

import com.google.gson.annotations.SerializedName

/**
 * nextDueDate is the only nullable field and stays an unparsed String, so any date use must handle
 * null first.
 */
data class FinancingDto(
    val id: Long = 0,
    val name: String = "",
    @SerializedName("total_amount")
    val totalAmount: Double = 0.0,
    @SerializedName("installment_amount")
    val installmentAmount: Double = 0.0,
    @SerializedName("total_installments")
    val totalInstallments: Int = 0,
    @SerializedName("paid_installments")
    val paidInstallments: Int = 0,
    @SerializedName("next_due_date")
    val nextDueDate: String? = null,
    val active: Int = 1
)
