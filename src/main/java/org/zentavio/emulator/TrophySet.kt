/*
 * Holds one game's trophies, with earned and percent computed fresh on each read.
 */
package org.zentavio.emulator

/** One game's trophy set. */
data class TrophySet(
    val title: String,
    val packagePath: String,
    val trophies: List<Trophy>,
) {
    val earned: Int get() = trophies.count { it.unlocked }
    /**
     * Integer division rounds down: 2 of 3 gives 66, and an empty list gives 0 rather than
     * dividing by zero.
     */
    val percent: Int get() = if (trophies.isEmpty()) 0 else earned * 100 / trophies.size
}
