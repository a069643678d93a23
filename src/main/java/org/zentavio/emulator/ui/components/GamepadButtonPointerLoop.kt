/*
 * Treats the button as held while any pointer in an event is pressed, calls the current onChange
 * only when that state flips, and consumes every change.
 */
package org.zentavio.emulator.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.gamepadButtonPointerLoop(
    isPressed: MutableState<Boolean>,
    onChange: State<(Boolean) -> Unit>,
) {
    while (true) {
        val event = awaitPointerEvent()
        val pressedNow = event.changes.any { it.pressed }
        if (pressedNow != isPressed.value) {
            isPressed.value = pressedNow
            onChange.value(pressedNow)
        }
        event.changes.forEach { it.consume() }
    }
}
