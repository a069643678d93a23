/*
 * Draws one game grid cell: a square tile above a one-line title. Both are styled by whether the
 * cell's index equals the selected index. The tile receives a remembered GameGridSelectAction, so
 * a tap reports the cell's index through onSelect.
 */
package org.zentavio.emulator.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.zentavio.emulator.model.GameItem
import org.zentavio.emulator.ui.theme.Capy

class GameGridItemContent(private val items: List<GameItem>, private val selected: Int, private val onSelect: (Int) -> Unit) {
  @Composable
  operator fun invoke(scope: LazyGridItemScope, index: Int) {
    // An index outside items throws here, before anything is drawn.
    val item = items[index]
    Column {
      // remember is keyed on onSelect and index, so the same action object is reused across
      // recompositions until either one changes.
      GameTile(
        item,
        index == selected,
        Modifier.fillMaxWidth().aspectRatio(1f),
        remember(onSelect, index) { GameGridSelectAction(onSelect, index) },
      )
      Text(
        text = item.titleName,
        modifier = Modifier.padding(top = 6.dp),
        color = if (index == selected) Capy.textPrimary else Capy.textSecondary,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MaterialTheme.typography.bodySmall,
      )
    }
  }
}
