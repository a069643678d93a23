package org.zentavio.emulator.ui.components

/**
 * Equality and hashing compare every field, including the skipped and seen flags.
 */
private data class RenderPass(
    val shader: Long,
    val width: Int, val height: Int,
    val draws: Int,
    val targets: Int,
    val skipped: Boolean,
    val seen: Boolean,
)
