/*
 * On dispose, clears the emulation screen's pause and back callbacks and sends input back to the
 * UI.
 */
package org.zentavio.emulator.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import org.zentavio.emulator.InputRouter

class EmulationScreenOnDispose : DisposableEffectResult {
    override fun dispose() {
        InputRouter.onPauseRequested = null
        InputRouter.onSystemBack = null
        InputRouter.routeToUi = true
    }
}
