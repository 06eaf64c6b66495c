/*
 * Key function that ignores its item and always yields null.
 */
package com.solrevia.app.nativeapp

private object NullItemKey : (Any?) -> Void? {
  override fun invoke(item: Any?): Void? = null
}
