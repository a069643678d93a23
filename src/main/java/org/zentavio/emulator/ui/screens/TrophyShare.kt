/*
 * Shares a trophy card for a game, returning any exception thrown while sharing as a failed Result
 * instead of letting it propagate.
 */
package org.zentavio.emulator.ui.screens

import android.content.Context
import org.zentavio.emulator.TrophyCard
import org.zentavio.emulator.TrophySet
import org.zentavio.emulator.model.GameItem

internal fun Context.shareTrophies(game: GameItem, set: TrophySet): Result<Unit> =
    runCatching { TrophyCard.share(this@shareTrophies, game, set) }
