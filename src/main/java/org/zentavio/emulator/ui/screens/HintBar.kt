package org.zentavio.emulator.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zentavio.emulator.ui.theme.Capy

/** Controller hints in a row: each a button glyph and what it does. */
@Composable
fun HintBar(hints: List<Pair<String, String>>, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for ((glyph, label) in hints) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(glyph, color = Capy.textPrimary, style = MaterialTheme.typography.labelLarge)
                Text(label, color = Capy.textSecondary, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}
