/*
 * Forwards a press gesture to the native overlay as a mouse press, then a release at the same
 * position.
 */
package org.zentavio.emulator.ui.screens

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset
import org.zentavio.emulator.NativeBridge

internal suspend fun emulationScreenMouse(scope: PressGestureScope, position: Offset) {
    NativeBridge.nativeOverlayMouse(position.x, position.y, true)
    try {
        scope.awaitRelease()
    } finally {
        // Runs in finally so a cancelled or interrupted gesture still sends the release.
        NativeBridge.nativeOverlayMouse(position.x, position.y, false)
    }
}
