/*
 * Maps a list index to its item's content type.
 */
package com.solrevia.app.nativeapp

private class ItemContentTypeAt(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>
) : (Int) -> Any? {
  /**
   * An index outside the list's bounds throws IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
