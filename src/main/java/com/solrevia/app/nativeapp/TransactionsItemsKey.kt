/*
 * Maps a list index to the key function's result for that element.
 */
package com.solrevia.app.nativeapp

private class TransactionsItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
