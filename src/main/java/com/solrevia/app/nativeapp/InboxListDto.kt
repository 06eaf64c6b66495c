/*
 * Wraps inbox rows with an ok flag; absent keys give false and an empty list.
 */
package com.solrevia.app.nativeapp

data class InboxListDto(
    val ok: Boolean = false,
    val rows: List<InboxItemDto> = emptyList()
)
