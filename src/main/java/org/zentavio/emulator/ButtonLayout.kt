/*
 * Enumerates the gamepad layouts, each tied to a string resource that label turns into display
 * text through the given Context.
 */
package org.zentavio.emulator

import android.content.Context
import androidx.annotation.StringRes

/** Which shape of gamepad the user's hands expect for face / shoulder / start. */
enum class ButtonLayout(@StringRes val labelRes: Int) {
  Standard(R.string.layout_standard),
  Nintendo(R.string.layout_nintendo);

  fun label(context: Context): String = context.getString(labelRes)
}
