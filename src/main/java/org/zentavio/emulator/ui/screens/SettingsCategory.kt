/*
 * Groups settings rows under a title and icon; items is a function, so the list is built on each
 * call.
 */
package org.zentavio.emulator.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal class SettingsCategory(
    val title: String,
    val icon: ImageVector,
    val items: () -> List<SettingItem>,
)
