package org.zentavio.emulator.ui.screens

class GameRowContentTypeLambda(private val items: List<*>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    // Items have no content type; the lookup still checks the index.
    items[index]
    // With null, all items share one content type for reuse.
    return null
  }
}
