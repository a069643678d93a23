/*
 * Describes one settings row: its text, a warning flag and optional step or confirm callbacks.
 */
package org.zentavio.emulator.ui.screens

class SettingItem(
    val title: String,
    val subtitle: String? = null,
    val value: String? = null,
    val danger: Boolean = false,
    val onStep: ((Int) -> Unit)? = null,
    val onConfirm: (() -> Unit)? = null,
)
