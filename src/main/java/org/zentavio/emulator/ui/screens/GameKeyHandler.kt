/*
 * Forwards each NavKey to handleNavKey with the captured games, the current game, a navigation
 * callback and state holders for selection, focus, dialog visibility and the pending game, then
 * returns handleNavKey's result.
 */
package org.zentavio.emulator.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.zentavio.emulator.model.GameItem
import org.zentavio.emulator.ui.NavKey

class GameKeyHandler(private val games: List<*>, private val game: GameItem, private val onNavigate: (Any?) -> Any?, private val selectedIndex: MutableIntState, private val focusedIndex: MutableIntState, private val showDialog: MutableState<Boolean>, private val pendingGame: MutableState<GameItem?>) : (NavKey) -> Any? {
  override fun invoke(key: NavKey): Any? =
    handleNavKey(games, game, onNavigate, selectedIndex, focusedIndex, showDialog, pendingGame, key)
}
