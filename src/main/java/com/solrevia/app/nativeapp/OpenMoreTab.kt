/*
 * Adapts the tab callback into a no-argument action that selects MORE.
 */
package com.solrevia.app.nativeapp

internal class OpenMoreTab(private val onTab: (MainTab) -> Unit) : () -> Unit {
    override fun invoke() { onTab(MainTab.MORE) }
}
