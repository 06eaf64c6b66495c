/*
 * Draws one fixed-size card in a lazy list, picked from items by index. A card counts as selected
 * when its id matches the active card's id, and that choice drives both an animated scale and the
 * gradient colours. Tapping a card writes its id into the shared selectedId state. The highlight
 * itself comes only from active, so it changes once the caller passes a new active card.
 */
package com.solrevia.app.nativeapp

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One card in the card carousel; the active card is drawn full size with the accent gradient. */
internal class VisualCardItemContent(
    private val items: List<FinanceCardDto>,
    private val active: FinanceCardDto?,
    private val selectedId: MutableState<Long?>,
) {
    /**
     * index must lie within items, or items[index] throws.
     */
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val card = items[index]
        // When active is null no card is selected, so every card renders at 0.96 with the muted
        // gradient.
        val selected = active != null && card.id == active.id
        // Animates between 0.96 and 1 when the selection changes, so the card doesn't jump between
        // sizes.
        val scale by animateFloatAsState(if (selected) 1f else 0.96f, label = "Cartão selecionado")
        // clip comes before background and clickable, so the gradient and the touch ripple both
        // follow the rounded corners. padding comes last, so the whole card, padding included,
        // responds to taps.
        Column(
            Modifier
                .size(width = 265.dp, height = 170.dp)
                .graphicsLayer {
                    // Scaling in the graphics layer shrinks only the drawing. The card keeps its
                    // 265 by 170 dp layout slot, so neighbouring cards don't shift.
                    scaleX = scale
                    scaleY = scale
                }
                .clip(RoundedCornerShape(25.dp))
                .background(
                    Brush.linearGradient(
                        listOf(if (selected) Blue else Color(0xFF6BAACF), if (selected) Purple else Color(0xFF3169C5)),
                    ),
                )
                .clickable { selectedId.value = card.id }
                .padding(20.dp),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.CreditCard, null, tint = Color.White)
                // The weighted spacer takes up the free width and pushes the brand label to the
                // right edge.
                Spacer(Modifier.weight(1f))
                Text("SolreVia", color = Color.White.copy(alpha = 0.84f), fontWeight = FontWeight.Bold, fontSize = 13.sp)
            }
            Column {
                // maxLines = 1 keeps a long card name from pushing the limit text out of the
                // card's fixed height.
                Text(card.name, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 19.sp, maxLines = 1)
                Spacer(Modifier.height(9.dp))
                Text("Limite cadastrado: ${money(card.limitAmount)}", color = Color.White.copy(alpha = 0.9f), fontSize = 12.sp)
            }
        }
    }

}
