/*
 * Turns an index into the result of key(index, items[index]).
 */
package org.zentavio.emulator.ui.screens

class GameGridKeyLambda(private val key: (Any?, Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(index, items[index])
}
