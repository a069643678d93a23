/*
 * Drives a virtual analog stick: for each event, one pointer change sets the knob offset from the
 * centre, limited to the radius, and reports that offset divided by the radius; a release
 * recentres the knob and reports zero.
 */
package org.zentavio.emulator.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerId
import kotlin.math.hypot

internal suspend fun AwaitPointerEventScope.analogStickPointerLoop(
    finger: MutableState<PointerId?>,
    centre: Offset,
    radius: Float,
    onMove: (Float, Float) -> Unit,
    knob: MutableState<Offset>,
) {
    while (true) {
        val event = awaitPointerEvent()
        // Follow the tracked finger, else pick up any pressed pointer, else the first change.
        val change = event.changes.firstOrNull { it.id == finger.value }
            ?: event.changes.firstOrNull { it.pressed }
            ?: event.changes.firstOrNull()
        if (change != null) {
            finger.value = if (change.pressed) change.id else null
            if (change.pressed) {
                val pos = change.position - centre
                val dist = hypot(pos.x, pos.y)
                // Keep the knob inside the stick's radius.
                val clamped = if (dist > radius) pos * (radius / dist) else pos
                knob.value = clamped
                // Each axis stays within -1..1; with radius 50, a touch 60 right and 80 down from
                // the centre has distance 100, clamps to (30, 40) and reports (0.6, 0.8).
                onMove(clamped.x / radius, clamped.y / radius)
            } else {
                knob.value = Offset.Zero
                onMove(0f, 0f)
            }
            event.changes.forEach { it.consume() }
        }
    }
}
