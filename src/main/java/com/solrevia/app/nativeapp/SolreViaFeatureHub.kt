/*
 * Renders a full-screen detail view for the feature section selected in NativeUiState, and nothing
 * when no section is selected. A header row with back and refresh buttons sits above an optional
 * spinner and error message, followed by one lazy list whose rows depend on the section: inbox
 * suggestions, financings, planning budgets, goals and calendar, or a card invoice. Each row is a
 * small private composable inside the shared white rounded InfoPanel. Money goes through cash, and
 * progress bars go through Meter. The hub only reads state and reports clicks through onBack and
 * onRefresh.
 */
package com.solrevia.app.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.util.Locale

private val dark = Color(0xFF17203A)
private val muted = Color(0xFF7F879C)
private val purple = Color(0xFF5935E9)
private val red = Color(0xFFD63D54)

@Composable
fun SolreViaFeatureHub(
    state: NativeUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
) {
    // When selectedFeature is null the composable returns before emitting anything, so not even
    // the header or back button appears.
    val section = state.selectedFeature ?: return
    // This when is used as an expression, so it must cover every FeatureSection case; a new
    // section needs a title here and a branch in the list below.
    val title = when (section) {
        FeatureSection.INBOX -> "Caixa de entrada"
        FeatureSection.FINANCINGS -> "Financiamentos"
        FeatureSection.PLANNING -> "Planejamento e metas"
        FeatureSection.INVOICE -> "Detalhes da fatura"
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar", tint = dark) }
            Text(title, Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold, color = dark)
            // Refresh is disabled while featureBusy is true, so onRefresh cannot fire again from
            // this button during a reload.
            IconButton(onClick = onRefresh, enabled = !state.featureBusy) { Icon(Icons.Default.Refresh, "Recarregar seção", tint = dark) }
        }
        // The spinner, the error text and the list are independent, so all three can show at once,
        // with the list keeping whatever data state still holds.
        if (state.featureBusy) Row(Modifier.fillMaxWidth(), Arrangement.Center) { CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp) }
        state.featureError?.let { Text(it, Modifier.padding(14.dp), color = red) }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(18.dp, 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            when (section) {
                FeatureSection.INBOX -> {
                    item { SectionLabel("Sugestões para revisar") }
                    // items over an empty list adds nothing, so either this placeholder or the
                    // inbox rows appear, never both.
                    if (state.inbox.isEmpty()) item { NoItems("Nenhum lançamento pendente.") }
                    // Compose rejects duplicate keys in one lazy list, so inbox ids must be
                    // unique.
                    items(state.inbox, key = { it.id }) { InboxItem(it) }
                }
                FeatureSection.FINANCINGS -> {
                    if (state.financings.isEmpty()) item { NoItems("Nenhum financiamento cadastrado.") }
                    items(state.financings, key = { it.id }) { FinancingItem(it) }
                }
                // The let block ends with an items call that returns Unit, so the elvis
                // placeholder below is reached only when planning is null, not when its lists are
                // empty.
                FeatureSection.PLANNING -> state.planning?.let { planning ->
                    item { PlanningSummary(planning) }
                    if (planning.budgets.isNotEmpty()) item { SectionLabel("Orçamentos") }
                    // The budget and goal keys are prefixed so that a budget and a goal with the
                    // same id do not collide in this shared list.
                    items(planning.budgets, key = { "budget:${it.id}" }) { BudgetItem(it) }
                    if (planning.goals.isNotEmpty()) item { SectionLabel("Metas") }
                    items(planning.goals, key = { "goal:${it.id}" }) { GoalItem(it) }
                    // Anything whose status is not "paid" counts as upcoming, kept in calendar
                    // order and capped at 40 rows. PlanningSummary counts all unpaid entries
                    // without the cap, so 55 unpaid entries show 55 there but only 40 rows here.
                    val upcoming = planning.calendar.filter { it.status != "paid" }.take(40)
                    if (upcoming.isNotEmpty()) item { SectionLabel("Próximos compromissos") }
                    // The key combines origin and id, so equal ids from different origins stay
                    // distinct.
                    items(upcoming, key = { "${it.origin}:${it.id}" }) { CalendarItem(it) }
                } ?: item { NoItems("Carregue o planejamento após entrar.") }
                // As with planning, the placeholder shows only when invoice is null; an invoice
                // with no rows still shows its summary and label.
                FeatureSection.INVOICE -> state.invoice?.let { invoice ->
                    item { InvoiceSummary(invoice) }
                    item { SectionLabel("Lançamentos da fatura") }
                    items(invoice.rows, key = { it.id }) { InvoiceRow(it) }
                } ?: item { NoItems("Abra Hoje para carregar uma fatura do cartão.") }
            }
        }
    }
}

@Composable private fun InfoPanel(content: @Composable ColumnScope.() -> Unit) = Surface(Modifier.fillMaxWidth(), RoundedCornerShape(20.dp), Color.White) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(5.dp), content = content) }
@Composable private fun SectionLabel(text: String) = Text(text, fontSize = 17.sp, fontWeight = FontWeight.Bold, color = dark)
@Composable private fun NoItems(text: String) = InfoPanel { Text(text, color = muted, fontSize = 13.sp) }
@Composable private fun InfoLineFeature(label: String, value: String) = Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(12.dp), Alignment.Top) {
    Text(label, Modifier.weight(1f), color = muted, fontSize = 13.sp); Text(value, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = dark) }
@Composable private fun Meter(value: Double, max: Double) {
    // A max of zero or less gives an empty bar instead of dividing by zero. Otherwise the ratio is
    // clamped, so spending 150 of 100 fills the bar fully and 3 of 12 fills a quarter.
    val progress = if (max > 0.0) (value / max).toFloat().coerceIn(0f, 1f) else 0f
    Box(Modifier.fillMaxWidth().height(8.dp).background(Color(0xFFECE9FA), RoundedCornerShape(8.dp))) {
        Box(Modifier.fillMaxWidth(progress).height(8.dp).background(purple, RoundedCornerShape(8.dp)))
    }
}
/**
 * This creates a new Brazilian Real formatter on each call, with dot thousands and comma decimals,
 * so 1234.5 becomes R$ 1.234,50.
 */
private fun cash(value: Double) = NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(value)

@Composable private fun InboxItem(item: InboxItemDto) = InfoPanel {
    Text(item.description, fontWeight = FontWeight.Bold, color = dark)
    // Any txnType other than "income" is labelled Saída, and the amount is shown with its own
    // sign.
    InfoLineFeature(if (item.txnType == "income") "Entrada" else "Saída", cash(item.amount))
    InfoLineFeature("Data", item.txnDate)
    InfoLineFeature("Origem", item.source)
    // The suggested category line is dropped when it is empty or only whitespace.
    if (item.suggestedCategory.isNotBlank()) InfoLineFeature("Categoria sugerida", item.suggestedCategory)
}
@Composable private fun FinancingItem(item: FinancingDto) = InfoPanel {
    Text(item.name, fontWeight = FontWeight.Bold, color = dark)
    InfoLineFeature("Parcelas pagas", "${item.paidInstallments}/${item.totalInstallments}")
    InfoLineFeature("Valor da parcela", cash(item.installmentAmount))
    InfoLineFeature("Total", cash(item.totalAmount))
    InfoLineFeature("Próximo vencimento", item.nextDueDate ?: "—")
    // With 0 total installments Meter shows an empty bar instead of failing.
    Meter(item.paidInstallments.toDouble(), item.totalInstallments.toDouble())
}
@Composable private fun PlanningSummary(planning: PlanningOverviewDto) = InfoPanel {
    // These totals add up every budget's limit and spending, so 500 and 300 limits show R$ 800,00.
    InfoLineFeature("Orçado", cash(planning.budgets.sumOf { it.limitAmount }))
    InfoLineFeature("Gasto nos orçamentos", cash(planning.budgets.sumOf { it.spent }))
    InfoLineFeature("Metas ativas", "${planning.goals.size}")
    InfoLineFeature("Pendências no calendário", "${planning.calendar.count { it.status != "paid" }}")
}
@Composable private fun BudgetItem(item: BudgetOverviewDto) = InfoPanel {
    // The percent text is shown as given and not recomputed, while the bar is computed from spent
    // and limitAmount and stops at full, so 120% still draws a full bar.
    InfoLineFeature(item.category, "${item.percent}%")
    Meter(item.spent, item.limitAmount)
    Text("${cash(item.spent)} de ${cash(item.limitAmount)}", color = muted, fontSize = 12.sp)
}
@Composable private fun GoalItem(item: GoalOverviewDto) = InfoPanel {
    InfoLineFeature(item.name, "${item.progress}%")
    Meter(item.currentAmount, item.targetAmount)
    // The " até" date suffix is added only when targetDate is not null.
    Text("${cash(item.currentAmount)} de ${cash(item.targetAmount)}" + (item.targetDate?.let { " até $it" } ?: ""), color = muted, fontSize = 12.sp)
}
@Composable private fun CalendarItem(item: CalendarItemDto) = InfoPanel {
    Text(item.description, fontWeight = FontWeight.Bold, color = dark)
    // Any type other than "income" gets a minus prefix.
    InfoLineFeature(item.dueDate, (if (item.type == "income") "+ " else "- ") + cash(item.amount))
    // Only "overdue" gets the red label; other unpaid statuses show no marker.
    if (item.status == "overdue") Text("Vencido", color = red, fontSize = 12.sp)
}
@Composable private fun InvoiceSummary(invoice: InvoiceDetailsDto) = InfoPanel {
    // A null card falls back to the generic title "Cartão".
    Text(invoice.card?.name ?: "Cartão", fontWeight = FontWeight.Bold, color = dark)
    InfoLineFeature("Mês", invoice.month)
    InfoLineFeature("Total", cash(invoice.total))
    InfoLineFeature("Vencimento", invoice.dueDate.ifBlank { "—" })
    // Any status other than "paid" reads Em aberto, and a paid invoice with no paidDate shows a
    // dash.
    InfoLineFeature("Situação", if (invoice.status == "paid") "Paga em ${invoice.paidDate ?: "—"}" else "Em aberto")
}
@Composable private fun InvoiceRow(item: InvoicePurchaseDto) = InfoPanel {
    InfoLineFeature(item.description, cash(item.amount))
    // A blank category shows as Outros. The installment suffix appears only when installmentTotal
    // is above 1, so the second of six shows "· 2/6" and single payments show none.
    Text(
        "${item.purchaseDate} · ${item.category.ifBlank { "Outros" }}" +
            (if (item.installmentTotal > 1) " · ${item.installmentNumber}/${item.installmentTotal}" else ""),
        color = muted, fontSize = 12.sp,
    )
}
