package org.zentavio.emulator.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A single action of a notice.
 *
 * [label] is the action's text; [icon] is optional and defaults to null.
 */
class NoticeAction(
    val label: String,
    val icon: ImageVector? = null,
    val onClick: () -> Unit,
)
