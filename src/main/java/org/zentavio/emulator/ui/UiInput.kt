/*
 * Turns Android key codes into NavKey values and broadcasts them to collectors such as OnNavKey
 * through one shared flow.
 */
package org.zentavio.emulator.ui

import android.view.KeyEvent
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Process-wide controller navigation key stream, exposed as a SharedFlow so
 * the Compose UI can collect it from coroutines.
 */
object UiInput {
    /**
     * With no replay, only active collectors see a key, and the 16-slot buffer lets tryEmit
     * succeed without suspending while collectors lag.
     */
    private val _keys = MutableSharedFlow<NavKey>(replay = 0, extraBufferCapacity = 16)
    val keys: SharedFlow<NavKey> = _keys

    /**
     * Several raw codes share one action, e.g. Enter, DPAD center and button A all give Confirm;
     * unmapped codes return null so callers can ignore them.
     */
    fun fromKeyCode(keyCode: Int): NavKey? = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_UP -> NavKey.Up
        KeyEvent.KEYCODE_DPAD_DOWN -> NavKey.Down
        KeyEvent.KEYCODE_DPAD_LEFT -> NavKey.Left
        KeyEvent.KEYCODE_DPAD_RIGHT -> NavKey.Right
        KeyEvent.KEYCODE_DPAD_CENTER,
        KeyEvent.KEYCODE_BUTTON_A, // cross (south) acts as Confirm
        KeyEvent.KEYCODE_ENTER,
        -> NavKey.Confirm

        KeyEvent.KEYCODE_BUTTON_B, // circle (east) acts as Back
        KeyEvent.KEYCODE_ESCAPE,
        KeyEvent.KEYCODE_BACK,
        -> NavKey.Back

        KeyEvent.KEYCODE_BUTTON_Y -> NavKey.Secondary

        KeyEvent.KEYCODE_BUTTON_START,
        KeyEvent.KEYCODE_BUTTON_MODE,
        KeyEvent.KEYCODE_MENU,
        -> NavKey.Menu

        KeyEvent.KEYCODE_BUTTON_L1 -> NavKey.TabLeft
        KeyEvent.KEYCODE_BUTTON_R1 -> NavKey.TabRight
        else -> null
    }

    /**
     * Emit a NavKey onto the flow without suspending. Returns false if the
     * buffer is full and the key was not delivered.
     */
    fun emit(key: NavKey): Boolean = _keys.tryEmit(key)
}
