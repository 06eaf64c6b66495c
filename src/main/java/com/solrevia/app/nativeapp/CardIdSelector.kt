/*
 * Maps a finance card to its id, returned untyped as Any?.
 */
package com.solrevia.app.nativeapp

private object CardIdSelector : (FinanceCardDto) -> Any? {
  override fun invoke(card: FinanceCardDto): Any? = card.id
}
