package org.zentavio.emulator

import android.content.Context

/** How much of the performance overlay is shown. */
enum class OverlayMode(val labelRes: Int) {
  Off(R.string.overlay_off),
  Compact(R.string.overlay_compact),
  Full(R.string.overlay_full);

  /**
   * The label is looked up on each call, so it follows the context's current locale.
   */
  fun label(context: Context): String = context.getString(labelRes)
}
