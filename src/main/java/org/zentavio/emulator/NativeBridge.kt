package org.zentavio.emulator

import android.util.Log
import android.view.Surface

/**
 * All JNI entry points to the emulator core.
 *
 * Method names and signatures here must match the native side exactly: a
 * mismatch fails at runtime with UnsatisfiedLinkError, not at compile time.
 */
object NativeBridge {
  /**
   * Runs on first access to NativeBridge. c++_shared is loaded before zentavio so that the shared
   * C++ runtime is already present when the core loads.
   */
  init {
    try {
      System.loadLibrary("c++_shared")
      System.loadLibrary("zentavio")
      Log.i(TAG, "Native libraries loaded successfully")
    } catch (e: UnsatisfiedLinkError) {
      // A load failure is only logged. The object still initialises, and every external call then
      // throws UnsatisfiedLinkError.
      Log.e(TAG, "Failed to load ZentaVio native library", e)
    }
  }

  external fun nativeGetVersion(): String
  external fun nativeInit(filesDir: String, cacheDir: String)
  external fun nativeStartGame(gamePath: String, elfPath: String): Boolean
  external fun nativeStopGame()

  external fun nativeSetSurface(surface: Surface?)
  external fun nativeDestroySurface()

  /** Tells the core which GPU driver library to use. */
  external fun nativeSetGpuDriver(nativeLibraryDir: String, driverDir: String, library: String)

  /** Sets a core option by name. */
  external fun nativeSetOption(name: String, value: Long)

  /** Skips (or unskips) the pass using the given pixel shader. */
  external fun nativeSetPassSkipped(pixelShader: Long, skipped: Boolean)

  external fun nativeOverlaySetText(text: String)

  external fun nativeOverlayActive(): Boolean

  /** Mouse input for the overlay. */
  external fun nativeOverlayMouse(x: Float, y: Float, down: Boolean)

  external fun nativeOverlayAccept()
  external fun nativeOverlayCancel()

  external fun nativeOverlayTitle(): String
  external fun nativeOverlayText(): String

  /** The core's counters, indexed by the STAT_* constants. */
  external fun nativeGetStats(): LongArray

  external fun nativeGetPasses(): LongArray

  external fun nativeClearSkippedPasses()

  /** buttons is a bitmask of BTN_* constants. */
  external fun nativeSendControllerInput(
    buttons: Int,
    lx: Float, ly: Float,
    rx: Float, ry: Float,
    l2: Float, r2: Float,
  )

  external fun nativeSendTouch(finger: Int, down: Boolean, x: Float, y: Float)

  /** Touchpad press/release. */
  external fun nativeSetTouchpadClick(down: Boolean)

  /**
   * Each BTN_* value is a distinct single bit, so buttons are combined with or. For example,
   * BTN_UP or BTN_CROSS is 0x4010. BTN_TOUCHPAD is bit 16, which needs more than 16 bits.
   */
  const val BTN_SELECT = 0x0001
  const val BTN_L3 = 0x0002
  const val BTN_R3 = 0x0004
  const val BTN_START = 0x0008
  const val BTN_UP = 0x0010
  const val BTN_RIGHT = 0x0020
  const val BTN_DOWN = 0x0040
  const val BTN_LEFT = 0x0080
  const val BTN_L2 = 0x0100
  const val BTN_R2 = 0x0200
  const val BTN_L1 = 0x0400
  const val BTN_R1 = 0x0800
  const val BTN_TRIANGLE = 0x1000
  const val BTN_CIRCLE = 0x2000
  const val BTN_CROSS = 0x4000
  const val BTN_SQUARE = 0x8000
  const val BTN_TOUCHPAD = 0x10000

  /**
   * These are indexes into the nativeGetStats array. Reading STAT_GENERATED_FRAMES needs an array
   * of at least 8 elements.
   */
  const val STAT_GAME_FRAMES = 0
  const val STAT_HOST_PRESENTS = 1
  const val STAT_MAX_FRAME_NS = 2
  const val STAT_WAIT_TIMEOUTS = 3
  const val STAT_WAIT_UNMAPPED = 4
  const val STAT_NULL_BUFFERS = 5
  const val STAT_RUNNING = 6
  const val STAT_GENERATED_FRAMES = 7

  private const val TAG = "ZentaVio-Native"
}
