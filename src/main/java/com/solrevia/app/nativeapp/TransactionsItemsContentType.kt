/*
 * Maps any item to null, so every list item shares one content type.
 */
package com.solrevia.app.nativeapp

internal object TransactionsItemsContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
