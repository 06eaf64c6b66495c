/*
 * Maps a list index to the content-type result of that element.
 */
package com.solrevia.app.nativeapp

internal class TransactionsItemsType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
