/*
 * Maps each touch-control mode to a string resource, resolved into a display label on demand.
 */
package org.zentavio.emulator

import android.content.Context

enum class TouchControlsMode(val labelRes: Int) {
    Auto(R.string.mode_auto),
    Always(R.string.mode_always),
    Never(R.string.mode_never);

    fun label(context: Context): String = context.getString(labelRes)
}
