/*
 * Maps pointer input on a touchpad area to at most two touch slots sent to NativeBridge, with
 * coordinates scaled to 0..1 of the area size. A map from pointer id to slot, down time and down
 * position lasts across events, and lifting the last finger after a short, still tap produces a
 * timed click.
 */
package org.zentavio.emulator.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.zentavio.emulator.NativeBridge

internal suspend fun AwaitPointerEventScope.touchpadPointerLoop(
    scope: CoroutineScope,
    clicked: MutableState<Boolean>,
    touching: MutableState<Boolean>,
) {
    // Pointer id -> (touch slot, down time, down position)
    val activeTouches = HashMap<Long, Triple<Int, Long, Offset>>()
    var movedBeyondTap = false
    while (true) {
        val event = awaitPointerEvent()
        event.changes.forEach { change ->
            val pointerId = change.id.value
            // Positions outside the area are clamped to its edge, so a drag off the side reports 0
            // or 1.
            val x = (change.position.x / size.width).coerceIn(0f, 1f)
            val y = (change.position.y / size.height).coerceIn(0f, 1f)
            when {
                change.pressed && pointerId !in activeTouches -> {
                    // Take the first free of the two touch slots; extra fingers are ignored.
                    val slot = (0..1).firstOrNull { candidate -> activeTouches.values.none { it.first == candidate } }
                        ?: return@forEach
                    activeTouches[pointerId] = Triple(slot, change.uptimeMillis, change.position)
                    // Only the first finger of a gesture clears the moved flag, so movement by
                    // either finger during a two-finger touch still blocks the click.
                    if (activeTouches.size == 1) movedBeyondTap = false
                    NativeBridge.nativeSendTouch(slot, true, x, y)
                }
                change.pressed -> {
                    val (slot, _, start) = activeTouches[pointerId] ?: return@forEach
                    // The distance is in pixels from where this finger went down; once set, the
                    // flag stays set until a new gesture begins.
                    if ((change.position - start).getDistance() > 12f) movedBeyondTap = true
                    NativeBridge.nativeSendTouch(slot, true, x, y)
                }
                else -> {
                    val (slot, downAt, _) = activeTouches.remove(pointerId) ?: return@forEach
                    NativeBridge.nativeSendTouch(slot, false, x, y)
                    // A short, still tap with the last finger counts as a touchpad click.
                    if (!movedBeyondTap && activeTouches.isEmpty() && change.uptimeMillis - downAt < 250L) {
                        clicked.value = true
                        NativeBridge.nativeSetTouchpadClick(true)
                        // The click is released after 90 ms in a separate coroutine, so this loop
                        // keeps reading events in the meantime.
                        scope.launch {
                            delay(90)
                            NativeBridge.nativeSetTouchpadClick(false)
                            clicked.value = false
                        }
                    }
                }
            }
            change.consume()
        }
        touching.value = activeTouches.isNotEmpty()
        if (event.type == PointerEventType.Exit && activeTouches.isEmpty()) touching.value = false
    }
}
