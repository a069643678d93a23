/*
 * Turns gamepad key and motion events into either one-shot UI navigation or, in game mode, a
 * packed button mask plus six analog values for NativeBridge, chosen per event by
 * InputRouter.routeToUi. Key presses and hat or trigger axes fill separate masks, which sendPad
 * ORs together on every change. Back from a non-gamepad source, the mode button, and Select with
 * Start all go to InputRouter's back and pause callbacks.
 */
package org.zentavio.emulator

import android.os.Bundle
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import org.zentavio.emulator.ui.NavKey
import org.zentavio.emulator.ui.UiInput

/**
 * Base host activity.
 *
 * Tracks every physical pad button plus the analog axes and forwards them to
 * the native side.
 *
 * Routing:
 *  - InputRouter.routeToUi = true  → press events become UiInput, nothing
 *    reaches the game bridge.
 *  - InputRouter.routeToUi = false → press events update the pad state.
 */
abstract class CapyActivity : ComponentActivity() {

  /**
   * Keeps the screen on and draws edge to edge, hiding the system bars until the user swipes them
   * back.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    WindowCompat.setDecorFitsSystemWindows(window, false)
    val ic = WindowCompat.getInsetsController(window, window.decorView)
    ic.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    ic.hide(WindowInsetsCompat.Type.systemBars())
  }

  // ── Gamepad state sent to the native side ────────────────────────────────
  private var keyButtons = 0
  /**
   * Set only from hat and trigger axes and kept apart from keyButtons, so releasing a key cannot
   * clear a bit an axis still holds, nor the reverse.
   */
  private var axisButtons = 0
  private var physicalLx = 0f
  private var physicalLy = 0f
  private var physicalRx = 0f
  private var physicalRy = 0f
  private var physicalL2 = 0f
  private var physicalR2 = 0f

  /**
   * Read only by faceSwapped, so it changes game-mode masks but never UI navigation, which uses
   * the raw key code.
   */
  protected var swapFaceButtons: Boolean = false

  // Pause combo: Select + Start.
  private val pauseCombo = NativeBridge.BTN_SELECT or NativeBridge.BTN_START

  // Last non-zero stick direction emitted while in UI mode — re-emit on
  // direction change only, not on every motion event.
  private var lastStickNav: NavKey? = null

  private fun sendPad() {
    NativeBridge.nativeSendControllerInput(
      keyButtons or axisButtons,
      physicalLx, physicalLy, physicalRx, physicalRy,
      physicalL2, physicalR2,
    )
  }

  /** Clear all emulated controller state and send it. */
  protected fun releaseEmulatedPad() {
    keyButtons = 0
    axisButtons = 0
    physicalLx = 0f
    physicalLy = 0f
    physicalRx = 0f
    physicalRy = 0f
    physicalL2 = 0f
    physicalR2 = 0f
    sendPad()
  }

  /**
   * With the swap on, A yields bit 13 in padMask, the bit B normally sets, and X and Y trade bits
   * the same way.
   */
  private fun faceSwapped(keyCode: Int): Int {
    if (!swapFaceButtons) return keyCode
    return when (keyCode) {
      KeyEvent.KEYCODE_BUTTON_A -> KeyEvent.KEYCODE_BUTTON_B
      KeyEvent.KEYCODE_BUTTON_B -> KeyEvent.KEYCODE_BUTTON_A
      KeyEvent.KEYCODE_BUTTON_X -> KeyEvent.KEYCODE_BUTTON_Y
      KeyEvent.KEYCODE_BUTTON_Y -> KeyEvent.KEYCODE_BUTTON_X
      else -> keyCode
    }
  }

  private fun padMask(keyCode: Int): Int {
    return when (faceSwapped(keyCode)) {
      // Back shares bit 13 with B, but only a back from a gamepad or joystick gets here, since
      // dispatchKeyEvent diverts back from other sources first.
      KeyEvent.KEYCODE_BACK -> NativeBridge.BTN_CIRCLE
      KeyEvent.KEYCODE_BUTTON_A -> NativeBridge.BTN_CROSS
      KeyEvent.KEYCODE_BUTTON_B -> NativeBridge.BTN_CIRCLE
      KeyEvent.KEYCODE_BUTTON_X -> NativeBridge.BTN_SQUARE
      KeyEvent.KEYCODE_BUTTON_Y -> NativeBridge.BTN_TRIANGLE
      KeyEvent.KEYCODE_BUTTON_START -> NativeBridge.BTN_START
      KeyEvent.KEYCODE_BUTTON_SELECT -> NativeBridge.BTN_SELECT
      KeyEvent.KEYCODE_BUTTON_L1 -> NativeBridge.BTN_L1
      KeyEvent.KEYCODE_BUTTON_R1 -> NativeBridge.BTN_R1
      KeyEvent.KEYCODE_BUTTON_L2 -> NativeBridge.BTN_L2
      KeyEvent.KEYCODE_BUTTON_R2 -> NativeBridge.BTN_R2
      KeyEvent.KEYCODE_BUTTON_THUMBL -> NativeBridge.BTN_L3
      KeyEvent.KEYCODE_BUTTON_THUMBR -> NativeBridge.BTN_R3
      KeyEvent.KEYCODE_DPAD_UP -> NativeBridge.BTN_UP
      KeyEvent.KEYCODE_DPAD_LEFT -> NativeBridge.BTN_LEFT
      KeyEvent.KEYCODE_DPAD_RIGHT -> NativeBridge.BTN_RIGHT
      KeyEvent.KEYCODE_DPAD_DOWN -> NativeBridge.BTN_DOWN
      else -> 0
    }
  }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    val down = event.action == KeyEvent.ACTION_DOWN

    // ── UI mode: just emit nav events and consume.
    if (InputRouter.routeToUi) {
      val nav = UiInput.fromKeyCode(event.keyCode)
      if (nav != null) {
        // Emits on repeat counts 0, 3, 6 and so on, so a held key moves once on press and then on
        // every third auto-repeat; key-up is consumed without emitting.
        if (down && (event.repeatCount % 3 == 0)) UiInput.emit(nav)
        return true
      }
      return super.dispatchKeyEvent(event)
    }

    // ── Game mode: full gamepad routing.
    val isReal = !event.isFromSource(InputDevice.SOURCE_GAMEPAD) && !event.isFromSource(InputDevice.SOURCE_JOYSTICK)
    val isBackExit = event.keyCode == KeyEvent.KEYCODE_BACK && isReal

    if (event.keyCode == KeyEvent.KEYCODE_BUTTON_MODE || isBackExit) {
      // Let the back handler consume it first; otherwise request a pause.
      if (down) {
        // A back callback that returns true ends handling; otherwise a pause is requested. Key-up
        // is swallowed, so it reaches neither the pad nor the system.
        InputRouter.onSystemBack?.let { if (it()) return true }
        InputRouter.onPauseRequested?.invoke()
      }
      return true
    }

    val mask = padMask(event.keyCode)
    if (mask == 0) {
      return super.dispatchKeyEvent(event)
    }

    if (event.repeatCount > 0) return true
    keyButtons = if (down) keyButtons or mask else keyButtons and mask.inv()
    // Checked after the bit is stored: pressing Start while Select is held sets bits 0 and 3,
    // requests a pause and returns before sendPad, so that press is not sent.
    if (down && (keyButtons and pauseCombo) == pauseCombo) {
      InputRouter.onPauseRequested?.invoke()
      return true
    }
    sendPad()
    return true
  }

  override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
    if (!event.isFromSource(InputDevice.SOURCE_CLASS_JOYSTICK)) {
      return super.dispatchGenericMotionEvent(event)
    }
    val lx = event.getAxisValue(MotionEvent.AXIS_X)
    val ly = event.getAxisValue(MotionEvent.AXIS_Y)
    val hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X)
    val hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y)

    if (InputRouter.routeToUi) {
      // Map the hat (or the stick when the hat is idle) to a one-shot nav
      // event when the direction changes. Dead-zone applied so resting drift
      // doesn't spam.
      val axisX = if (kotlin.math.abs(hatX) > 0.5f) hatX else lx
      val axisY = if (kotlin.math.abs(hatY) > 0.5f) hatY else ly
      val nav = when {
        axisX < -0.6f -> NavKey.Left
        axisX >  0.6f -> NavKey.Right
        axisY < -0.6f -> NavKey.Up
        axisY >  0.6f -> NavKey.Down
        else -> null
      }
      if (nav != null && nav != lastStickNav) {
        UiInput.emit(nav)
      }
      // Storing null when centred lets the same direction fire again after the stick returns to
      // rest.
      lastStickNav = nav
      return true
    }

    physicalLx = lx
    physicalLy = ly
    physicalRx = event.getAxisValue(MotionEvent.AXIS_Z)
    physicalRy = event.getAxisValue(MotionEvent.AXIS_RZ)
    // Takes the larger of trigger and brake, or of trigger and gas, so pads that report either
    // axis drive L2 and R2.
    physicalL2 = maxOf(event.getAxisValue(MotionEvent.AXIS_LTRIGGER), event.getAxisValue(MotionEvent.AXIS_BRAKE))
    physicalR2 = maxOf(event.getAxisValue(MotionEvent.AXIS_RTRIGGER), event.getAxisValue(MotionEvent.AXIS_GAS))

    // Triggers past 0.1 also set the L2 and R2 bits, and the hat sets the same d-pad bits that
    // padMask uses for d-pad keys.
    setAxisButton(NativeBridge.BTN_L2, physicalL2 > 0.1f)
    setAxisButton(NativeBridge.BTN_R2, physicalR2 > 0.1f)
    setAxisButton(NativeBridge.BTN_LEFT, hatX < -0.5f)
    setAxisButton(NativeBridge.BTN_RIGHT, hatX > 0.5f)
    setAxisButton(NativeBridge.BTN_UP, hatY < -0.5f)
    setAxisButton(NativeBridge.BTN_DOWN, hatY > 0.5f)

    sendPad()
    return true
  }

  private fun setAxisButton(bit: Int, on: Boolean) {
    axisButtons = if (on) axisButtons or bit else axisButtons and bit.inv()
  }
}
