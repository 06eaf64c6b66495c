/*
 * No-argument action that calls the toggle callback with the bound item's id.
 */
package com.solrevia.app.nativeapp

private class ToggleSelectionAction(
    private val onToggleSelection: (Long) -> Unit,
    private val item: UnifiedItemDto,
) : () -> Unit {
    override fun invoke() {
        onToggleSelection(item.id)
    }
}
