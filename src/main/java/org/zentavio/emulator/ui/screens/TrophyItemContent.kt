/*
 * Adds one lazy-list row per trophy, highlighting the row whose index equals the shared
 * selected-row state and setting that state on click.
 */
package org.zentavio.emulator.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import org.zentavio.emulator.Trophy
import org.zentavio.emulator.TrophySet

internal fun LazyListScope.TrophyItemContent(
    allTrophies: List<Trophy>,
    setResult: State<Result<TrophySet>?>,
    trophyRow: MutableIntState,
) {
    // Each row reads the loaded set, so this must run only once setResult holds a success; a null
    // or failed result throws.
    itemsIndexed(allTrophies) { i, trophy ->
        TrophyRow(
            setResult.value!!.getOrNull()!!,
            trophy,
            i == trophyRow.intValue,
            // Clicking a row makes it the selected one.
            remember(i) { { trophyRow.intValue = i } },
        )
    }
}
