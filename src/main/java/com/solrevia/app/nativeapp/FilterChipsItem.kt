/*
 * Returns a lambda for a lazy list item rather than drawing directly, and reads the shared filter
 * state while composing, so every chip restyles when that state changes, whoever changes it. The
 * caller owns the state; this code only compares against it and writes keys into it.
 */
package com.solrevia.app.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Row of filter chips shown as a list item; tapping a chip stores its key in the filter state.
internal fun filterChipsItem(
    filter: MutableState<String>,
): @Composable LazyItemScope.() -> Unit = {
    Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
        // Each pair is key first, visible label second; only the key is compared and stored, so a
        // filter value such as "pending" leaves no chip highlighted.
        listOf("all" to "Todos", "income" to "Entradas", "expense" to "Saídas").forEach { item ->
            Box(
                Modifier
                    .clip(RoundedCornerShape(22.dp))
                    .background(if (filter.value == item.first) Purple else PalePurple)
                    .clickable { filter.value = item.first }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The label colour uses the same key test as the background, giving white on
                // Purple when selected and Ink on PalePurple otherwise.
                Text(
                    item.second,
                    color = if (filter.value == item.first) Color.White else Ink,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
