/*
 * Describes one invoice purchase and its installment position.
 */
package com.solrevia.app.nativeapp

import com.google.gson.annotations.SerializedName

/**
 * Both installment fields default to 1, so a missing pair means one payment of one.
 */
data class InvoicePurchaseDto(
    val id: Long = 0,
    val description: String = "",
    val amount: Double = 0.0,
    @SerializedName("purchase_date")
    val purchaseDate: String = "",
    val category: String = "",
    @SerializedName("installment_number")
    val installmentNumber: Int = 1,
    @SerializedName("installment_total")
    val installmentTotal: Int = 1
)
