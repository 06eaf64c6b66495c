/*
 * Renders a dashboard card that sums the planning calendar's unpaid entries into three amounts: to
 * pay, to receive, and in pending card invoices. Each total is recomputed from state on every
 * composition. Both the whole card and its header link open the planning section through
 * onOpenFeature.
 */
package com.solrevia.app.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

internal class VisualDashboardPendingItem(
    private val state: NativeUiState,
    private val onOpenFeature: (FeatureSection) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A null planning or calendar yields an empty list, so each total falls to zero. Any
        // status other than "paid" counts as pending.
        val receiveTotal = state.planning?.calendar.orEmpty().filter { it.status != "paid" && it.type == "income" }.sumOf { it.amount }
        // Expenses whose origin is card_invoice are left out here and shown instead on the invoice
        // line.
        val payTotal = state.planning?.calendar.orEmpty().filter { it.status != "paid" && it.type == "expense" && it.origin != "card_invoice" }.sumOf { it.amount }
        // For example, unpaid entries of 100 and 50 with origin card_invoice give an invoice total
        // of 150.
        val invoiceTotal = state.planning?.calendar.orEmpty().filter { it.status != "paid" && it.origin == "card_invoice" }.sumOf { it.amount }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(Panel)
                .clickable { onOpenFeature(FeatureSection.PLANNING) }
                .padding(16.dp)
        ) {
            SectionHeader("Pendências", "Ver calendário", { onOpenFeature(FeatureSection.PLANNING) })
            Spacer(modifier = Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MetricCard("A pagar", money(payTotal), false, Modifier.weight(1f))
                MetricCard("A receber", money(receiveTotal), true, Modifier.weight(1f))
            }
            Spacer(modifier = Modifier.height(7.dp))
            InfoLine("Faturas pendentes", money(invoiceTotal), false)
        }
    }
}
