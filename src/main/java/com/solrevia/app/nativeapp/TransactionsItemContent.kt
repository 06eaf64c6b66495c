package com.solrevia.app.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Conteúdo de cada item da lista de transações: itens de origem "transaction"
 * podem ser selecionados e removidos; os demais são apenas exibidos.
 */
class TransactionsItemContent(
  private val items: List<UnifiedItemDto>,
  private val selectedIds: Set<Long>,
  private val onToggleSelection: (Long) -> Unit,
  private val onDelete: (UnifiedItemDto) -> Unit
) {

  /**
   * @param index Posição do item em [items].
   */
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // Throws IndexOutOfBoundsException when index falls outside items.
    val item = items[index]
    val isTransaction = item.origin == "transaction"
    if (isTransaction) {
      val isSelected = selectedIds.contains(item.id)
      // Keyed on item and onToggleSelection, so the cached callback is rebuilt when either changes
      // rather than on every recomposition.
      val onSelectionToggle = remember(item, onToggleSelection) { { onToggleSelection(item.id) } }
      SwipeDeleteRow(item, isSelected, onSelectionToggle, onDelete)
      return
    }
    FinanceRow(item)
  }
}
