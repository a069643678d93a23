package org.zentavio.emulator.ui.screens

import androidx.compose.runtime.Composer
import org.zentavio.emulator.Settings

/**
 * Captures every home content argument so homeContentRestart can run again with identical values;
 * composer and changed are passed straight through.
 */
class HomeScreenLambda13(private val games: List<*>, private val query: String, private val settings: Settings, private val driverName: String, private val onSelect: (Any?) -> Any?, private val onOpen: (Any?) -> Any?, private val onDismiss: () -> Any?, private val onFilter: (Any?) -> Any?, private val onSort: (Any?) -> Any?, private val onRefresh: () -> Any?, private val loading: Boolean, private val selected: Int, private val columns: Int, private val page: Int) : (Composer, Int) -> Any? {
  override fun invoke(composer: Composer, changed: Int): Any? =
    homeContentRestart(games, query, settings, driverName, onSelect, onOpen, onDismiss, onFilter, onSort, onRefresh, loading, selected, columns, page, composer, changed)
}
