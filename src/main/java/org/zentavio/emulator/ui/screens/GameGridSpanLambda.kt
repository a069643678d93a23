/*
 * Calls span with the scope, the index and the item at that index. It casts the untyped result to
 * GridItemSpan, and any other result throws ClassCastException.
 */
package org.zentavio.emulator.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class GameGridSpanLambda(private val span: (Any?, Any?, Any?) -> Any?, private val items: List<*>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
    span(scope, index, items[index]) as GridItemSpan
}
