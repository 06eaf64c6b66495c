/*
 * Draws one card's summary panel: the name, the registered limit formatted by money, the closing
 * and due days, and a button that passes the card's id to onOpenInvoice.
 */
package com.solrevia.app.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun VisualCardInfoPanel(
    card: FinanceCardDto,
    onOpenInvoice: (Long) -> Unit,
) {
    // Clip comes before background so the panel fill follows the rounded corners; padding comes
    // last so it insets the content inside that fill.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(21.dp))
            .background(Panel)
            .padding(17.dp),
    ) {
        Text(card.name, color = Ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        InfoLine("Limite cadastrado", money(card.limitAmount))
        // Days print as given, e.g. closingDay 5 shows as Dia 5.
        InfoLine("Fechamento", "Dia ${card.closingDay}")
        InfoLine("Vencimento", "Dia ${card.dueDay}")
        Spacer(Modifier.height(9.dp))
        // Only the id leaves this panel; the handler must resolve the card itself.
        TextButton(onClick = { onOpenInvoice(card.id) }) {
            Text("Abrir fatura", fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}
