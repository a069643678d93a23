/*
 * Immutable trophy record whose unlock state follows only from its optional timestamp.
 */
package org.zentavio.emulator

data class Trophy(
    val id: Int,
    val grade: Grade,
    val name: String,
    val detail: String,
    val hidden: Boolean,
    val group: Int,
    val unlockedAt: Long?,
    val icon: LongRange?,
) {
    /**
     * Computed on each read, so copy(unlockedAt = ...) updates it, and equals ignores it.
     */
    val unlocked get() = unlockedAt != null
}
