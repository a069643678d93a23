package org.zentavio.emulator.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Releases a button that is still held when the effect leaves the composition.
internal class GamepadButtonDisposeResult(
    private val isPressed: MutableState<Boolean>,
    private val onChange: State<(Boolean) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        // A held button would otherwise stay down in the emulator once it leaves the composition.
        if (isPressed.value) onChange.value(false)
    }
}
