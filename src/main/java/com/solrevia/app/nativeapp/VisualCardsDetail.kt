/*
 * Shows the info panel of the active card, animating between panels whenever the active card's id
 * changes.
 */
package com.solrevia.app.nativeapp

import androidx.compose.animation.AnimatedContent
import androidx.compose.runtime.Composable

@Composable
internal fun VisualCardsDetail(
    active: FinanceCardDto?,
    cards: List<FinanceCardDto>,
    onOpenInvoice: (Long) -> Unit,
) {
    AnimatedContent(
        targetState = active?.id,
        label = "Detalhes do cart\u00e3o",
    ) { activeCardId ->
        val selected = cards.firstOrNull { it.id == activeCardId }
        // A null id, or an id missing from cards, renders nothing.
        if (selected != null) {
            VisualCardInfoPanel(
                card = selected,
                onOpenInvoice = onOpenInvoice,
            )
        }
    }
}
