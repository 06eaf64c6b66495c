/*
 * Renders a form for recording a new income or expense entry and hands the result to the caller as
 * a NewTransactionDraft. VisualEntrySheet keeps each field in saveable state, filters the
 * categories and accounts from the optional context, and revalidates amount, date and account on
 * every recomposition. Saving and closing happen only through the onSave and onClose callbacks,
 * and busy disables both. TypeChoice draws the paired toggle tiles, the initial functions seed the
 * state, and the small label composables supply fixed texts.
 */
package com.solrevia.app.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Locale

private val Accent = Color(0xFF5935E9)
private val Dark = Color(0xFF17203A)
private val Pale = Color(0xFFF0EEFF)

@Composable
fun VisualEntrySheet(
    context: FinanceContextDto?,
    busy: Boolean,
    error: String?,
    onSave: (NewTransactionDraft) -> Unit,
    onClose: () -> Unit,
) {
    // rememberSaveable keeps these values across configuration changes, so each initial function
    // runs only when no saved value exists.
    var type by rememberSaveable { mutableStateOf(initialType()) }
    var status by rememberSaveable { mutableStateOf(initialStatus()) }
    var description by rememberSaveable { mutableStateOf(initialDescription()) }
    var amountInput by rememberSaveable { mutableStateOf(initialAmount()) }
    var dueDate by rememberSaveable { mutableStateOf(initialDueDate()) }
    var category by rememberSaveable { mutableStateOf(initialCategory()) }
    var accountId by rememberSaveable { mutableStateOf(initialAccountId()) }
    // Plain remember is used here, so a recreated screen starts with both menus closed.
    var categoryOpen by remember { mutableStateOf(false) }
    var accountOpen by remember { mutableStateOf(false) }

    // This is recomputed on every recomposition, so switching type changes the list at once. With
    // type "expense", a category of kind "income" is hidden, while kinds "expense" and "both"
    // stay. Inactive entries (active == 0) are always dropped.
    val categories = (context?.categories ?: emptyList())
        .filter { it.active != 0 && (it.kind == type || it.kind == "both") }
    val accounts = (context?.accounts ?: emptyList()).filter { it.active != 0 }

    // A comma is read as the decimal point, so "12,50" becomes 12.5. "1.234,56" becomes
    // "1.234.56", which does not parse, so parsed is null.
    val parsed = amountInput.trim().replace(',', '.').toDoubleOrNull()
    // NaN, infinities, zero and negative amounts are all rejected, as well as text that does not
    // parse.
    val amountValid = parsed != null && parsed.isFinite() && parsed > 0.0
    // Non-lenient parsing rejects values such as month 13 instead of rolling them into the next
    // year, and remember keeps one formatter instance across recompositions.
    val dateFormatter = remember {
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }
    }
    // The regex enforces the exact four-two-two digit shape, because parse alone can accept
    // trailing text after a valid prefix. runCatching turns a parse exception into false. The
    // check reruns only when the dueDate text changes.
    val dateValid = remember(dueDate) {
        dueDate.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) && runCatching {
            dateFormatter.parse(dueDate) != null
        }.getOrDefault(false)
    }
    // 0L marks "no account chosen", and an account is required only for a paid entry.
    val accountValid = status != "paid" || accountId > 0L
    // Category is not part of the check, because a blank category is saved as "Outros".
    val canSubmit = !busy && description.isNotBlank() && amountValid && dateValid && accountValid

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 690.dp)
            .verticalScroll(rememberScrollState())
            .padding(start = 22.dp, end = 22.dp, top = 0.dp, bottom = 36.dp),
        verticalArrangement = Arrangement.spacedBy(13.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Novo lançamento",
                modifier = Modifier.weight(1f),
                color = Dark,
                fontSize = 23.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            // Closing is blocked while a save is in flight.
            TextButton(onClick = onClose, enabled = !busy) { sheetCloseLabel() }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
            // Changing type clears the category, because the old choice may not match the newly
            // filtered list.
            TypeChoice(
                text = "Saída",
                selected = type == "expense",
                modifier = Modifier.weight(1f),
                onClick = {
                    type = "expense"
                    category = ""
                },
            )
            TypeChoice(
                text = "Entrada",
                selected = type == "income",
                modifier = Modifier.weight(1f),
                onClick = {
                    type = "income"
                    category = ""
                },
            )
        }

        OutlinedTextField(
            value = description,
            onValueChange = { description = it },
            label = { descriptionLabel() },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(17.dp),
        )

        OutlinedTextField(
            value = amountInput,
            onValueChange = { amountInput = it },
            label = { amountLabel() },
            placeholder = { amountPlaceholder() },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(17.dp),
        )

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Categoria", modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold, color = Dark)
            // A blank category is shown as the "Selecionar" prompt.
            TextButton(onClick = { categoryOpen = true }) { Text(category.ifBlank { "Selecionar" }) }
            DropdownMenu(expanded = categoryOpen, onDismissRequest = { categoryOpen = false }) {
                categories.forEach { item ->
                    DropdownMenuItem(
                        text = { categoryItemLabel(item) },
                        onClick = {
                            category = item.name
                            categoryOpen = false
                        },
                    )
                }
                // Choosing this entry clears the field, which has the same saved effect as
                // choosing nothing: the category becomes "Outros".
                DropdownMenuItem(
                    text = { categoryClearLabel() },
                    onClick = {
                        category = ""
                        categoryOpen = false
                    },
                )
            }
        }

        // The field is marked as an error as soon as its text fails dateValid, including while the
        // user is still typing.
        OutlinedTextField(
            value = dueDate,
            onValueChange = { dueDate = it },
            label = { dueDateLabel() },
            singleLine = true,
            isError = !dateValid,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(17.dp),
        )

        Text("Situação", fontWeight = FontWeight.SemiBold, color = Dark)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
            TypeChoice(
                text = "Pendente",
                selected = status == "pending",
                modifier = Modifier.weight(1f),
                onClick = { status = "pending" },
            )
            TypeChoice(
                text = "Pago / recebido",
                selected = status == "paid",
                modifier = Modifier.weight(1f),
                onClick = { status = "paid" },
            )
        }

        // Switching back to pending keeps accountId in state, but the draft then sends null for
        // it.
        if (status == "paid") {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Text("Conta movimentada", modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                TextButton(onClick = { accountOpen = true }) {
                    // The label is looked up by id among active accounts, so an id not in that
                    // list shows the fallback text.
                    Text(accounts.firstOrNull { it.id == accountId }?.name ?: "Selecionar conta")
                }
                DropdownMenu(expanded = accountOpen, onDismissRequest = { accountOpen = false }) {
                    accounts.forEach { account ->
                        DropdownMenuItem(
                            text = { accountItemLabel(account) },
                            onClick = {
                                accountId = account.id
                                accountOpen = false
                            },
                        )
                    }
                }
            }
            // With no accounts, accountId stays 0L, so accountValid is false and a paid entry
            // cannot be submitted.
            if (accounts.isEmpty()) {
                Text(
                    "Nenhuma conta disponível. Um pagamento exige uma conta cadastrada.",
                    color = Color(0xFFC94A62),
                    fontSize = 12.sp,
                )
            }
        } else {
            Text(
                "Lançamento pendente não altera o saldo bancário.",
                color = Color(0xFF778199),
                fontSize = 12.sp,
            )
        }

        // The caller supplies the error text, so it stays visible until the caller clears it.
        error?.let { Text(it, color = Color(0xFFC94A62), fontSize = 12.sp) }
        Button(
            onClick = {
                parsed?.let {
                    // parsed is non-null whenever the button is enabled. The description is
                    // trimmed, the date is sent exactly as typed, and accountId is included only
                    // for paid entries.
                    onSave(
                        NewTransactionDraft(
                            type = type,
                            description = description.trim(),
                            amount = it,
                            dueDate = dueDate,
                            category = category.ifBlank { "Outros" },
                            status = status,
                            accountId = if (status == "paid") accountId else null,
                        ),
                    )
                }
            },
            enabled = canSubmit,
            shape = RoundedCornerShape(18.dp),
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp),
        ) {
            // The label reflects busy only. Resetting or closing the form after a save is left to
            // the caller.
            Text(if (busy) "Salvando..." else "Salvar lançamento", fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Draws a single clickable tile whose colours reflect selected. The caller keeps two tiles
 * mutually exclusive by setting one shared state value in each onClick.
 */
@Composable
private fun TypeChoice(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .background(if (selected) Pale else Color(0xFFF7F8FC))
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (selected) Accent else Dark,
            fontWeight = FontWeight.SemiBold,
            fontSize = 13.sp,
        )
    }
}

/**
 * These literals must match the strings the form compares against: "expense"/"income" for type and
 * "pending"/"paid" for status.
 */
private fun initialType() = "expense"
private fun initialStatus() = "pending"
private fun initialDescription() = ""
private fun initialAmount() = ""
/**
 * A new formatter is built on each call and formats the current moment in the default time zone,
 * giving the same yyyy-MM-dd shape that dateValid expects.
 */
private fun initialDueDate(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(java.util.Date())
private fun initialCategory() = ""
private fun initialAccountId() = 0L

/**
 * These wrappers hold the fixed Portuguese texts used as button labels, field labels and
 * placeholders.
 */
@Composable private fun sheetCloseLabel() = Text("Fechar")
@Composable private fun descriptionLabel() = Text("Descrição")
@Composable private fun amountLabel() = Text("Valor")
@Composable private fun amountPlaceholder() = Text("0,00")
@Composable private fun dueDateLabel() = Text("Data (aaaa-mm-dd)")
@Composable private fun categoryItemLabel(item: FinanceCategoryDto) = Text(item.name)
@Composable private fun categoryClearLabel() = Text("Outros")
/**
 * Each account item shows its name followed by its current balance as returned by money.
 */
@Composable private fun accountItemLabel(account: FinanceAccountDto) = Text("${account.name} · ${money(account.currentBalance)}")
