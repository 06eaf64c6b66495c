/*
 * Picks each item's key property as its list key.
 */
package com.solrevia.app.nativeapp

private object TransactionsKeySelector : (UnifiedItemDto) -> Any? {
    override fun invoke(it: UnifiedItemDto): Any? = it.key
}
