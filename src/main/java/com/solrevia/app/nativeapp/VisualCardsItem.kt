/*
 * Renders the cards as a horizontal row of tappable name chips; a tap writes that card's id into
 * selectedId, while the active parameter decides which chip is drawn at full size.
 */
package com.solrevia.app.nativeapp

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * selectedId is only written here, never read; active is compared to each card by id only.
 */
@Composable
internal fun VisualCardsList(
    cards: List<FinanceCardDto>,
    active: FinanceCardDto?,
    selectedId: MutableState<Long>,
) {
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Keying items by id keeps each card's scale animation state tied to that card when the
        // list reorders or changes.
        items(cards, key = { it.id }) { card ->
            // The active card is drawn at full size, the others slightly shrunk.
            val factor by animateFloatAsState(
                targetValue = if (card.id == active?.id) 1f else 0.92f,
                label = "Escala do cart\u00e3o",
            )
            // Scale is applied before clip and background, so the shrink affects the drawn chip
            // but not the layout space it reserves.
            Text(
                card.name,
                modifier = Modifier
                    .scale(factor)
                    .clip(RoundedCornerShape(21.dp))
                    .background(Panel)
                    .clickable { selectedId.value = card.id }
                    .padding(17.dp),
                color = Ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
