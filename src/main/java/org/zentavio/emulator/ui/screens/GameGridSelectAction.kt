/*
 * Binds a fixed index to onSelect, so invoking it reports that index.
 */
package org.zentavio.emulator.ui.screens

internal class GameGridSelectAction(private val onSelect: (Int) -> Unit, private val index: Int) : () -> Unit {
  override fun invoke() {
    onSelect(index)
  }
}
