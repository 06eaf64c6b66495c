/*
 * Holds a card's invoice for one month with its status, totals, dates and purchase rows.
 */
package com.solrevia.app.nativeapp

import com.google.gson.annotations.SerializedName

/**
 * card and paidDate stay null when absent; status defaults to open.
 */
data class InvoiceDetailsDto(
    val ok: Boolean = false,
    val card: FinanceCardDto? = null,
    val month: String = "",
    val status: String = "open",
    val total: Double = 0.0,
    @SerializedName("due_date")
    val dueDate: String = "",
    @SerializedName("paid_date")
    val paidDate: String? = null,
    @SerializedName("paid_amount")
    val paidAmount: Double = 0.0,
    val rows: List<InvoicePurchaseDto> = emptyList()
)
