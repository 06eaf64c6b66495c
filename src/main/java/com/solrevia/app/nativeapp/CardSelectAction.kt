/*
 * Action that records the captured card's id as the selected id in shared state.
 */
package com.solrevia.app.nativeapp

import androidx.compose.runtime.MutableState

private class CardSelectAction(
  private val card: FinanceCardDto,
  private val selectedIdDelegate: MutableState<Long>
) : () -> Unit {

  override fun invoke() {
    selectedIdDelegate.value = card.id
  }
}
