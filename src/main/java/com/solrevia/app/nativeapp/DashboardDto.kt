/*
 * Monthly dashboard summary of account balance, income, expenses, card invoices, financing, total
 * monthly expenses, overdue count and a projected figure, with ok and error fields.
 */
package com.solrevia.app.nativeapp

import com.google.gson.annotations.SerializedName

data class DashboardDto(
    val ok: Boolean = false,
    val month: String = "",
    @SerializedName("accounts_balance") val accountsBalance: Double = 0.0,
    val income: Double = 0.0,
    val expenses: Double = 0.0,
    @SerializedName("card_invoices") val cardInvoices: Double = 0.0,
    @SerializedName("financing_monthly") val financingMonthly: Double = 0.0,
    @SerializedName("total_monthly_expenses") val totalMonthlyExpenses: Double = 0.0,
    @SerializedName("overdue_count") val overdueCount: Int = 0,
    val projected: Double = 0.0,
    val error: String? = null,
)
