/*
 * Draws one tile of a game row and animates its size whenever the selected index changes. The tile
 * gets a tap action that reports its own index to onSelect.
 */
package org.zentavio.emulator.ui.screens

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zentavio.emulator.model.GameItem

class GameRowItemContent(private val items: List<GameItem>, private val selected: Int, private val onSelect: (Int) -> Unit) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val item = items[index]
    // The selected tile grows to 128dp, the others stay at 88dp.
    val tileSize = animateDpAsState(if (index == selected) 128.dp else 88.dp, label = "tileSize")
    // remember is keyed on onSelect and index, so each tile keeps one GameRowSelectAction until
    // either input changes.
    GameTile(
      item,
      index == selected,
      Modifier.size(tileSize.value),
      remember(onSelect, index) { GameRowSelectAction(onSelect, index) },
    )
  }
}
