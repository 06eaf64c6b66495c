/*
 * Adapts the tab callback into a no-argument action that selects CARDS.
 */
package com.solrevia.app.nativeapp

internal class OpenCardsTab(private val onTab: (MainTab) -> Unit) : () -> Unit {
    override fun invoke() { onTab(MainTab.CARDS) }
}
