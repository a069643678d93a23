package org.zentavio.emulator.ui.screens

import android.content.Context
import org.zentavio.emulator.Trophies
import org.zentavio.emulator.TrophySet
import org.zentavio.emulator.model.GameItem

/**
 * Any exception thrown while loading, and a missing or unreadable package (a null set), comes back
 * as a failed Result instead.
 */
internal fun loadTrophySet(context: Context, game: GameItem): Result<TrophySet> =
    runCatching { Trophies.load(context, game.directoryPath, game.titleId) ?: error("no trophy set") }
