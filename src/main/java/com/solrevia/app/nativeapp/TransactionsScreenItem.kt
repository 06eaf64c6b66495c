/*
 * Renders a selection bar inside a lazy list: a full-width card that shows how many ids are
 * selected, with two buttons that pass clear and bulk-delete clicks back to the caller's
 * callbacks. The class holds the selection set and both callbacks, and its LazyItemScope invoke
 * operator draws the card when called from a lazy list item block.
 */
package com.solrevia.app.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class TransactionsScreenItem(
    private val selectedIds: Set<Long>,
    private val onClearSelection: () -> Unit,
    private val onBulkDelete: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Card(
          modifier = Modifier.fillMaxWidth(),
          colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        ) {
          // SpaceBetween pushes the count text to the start and the button group to the end.
          Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
          ) {
            // Counts the set's size, so an empty selection reads "0 selecionado(s)".
            Text("${selectedIds.size} selecionado(s)", fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
              FilledTonalButton(onClick = onClearSelection) { Text("Limpar") }
              Button(onClick = onBulkDelete) { Text("Excluir selecionadas") }
            }
          }
        }
    }
}
