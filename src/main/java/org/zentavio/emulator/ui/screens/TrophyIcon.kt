/*
 * Turns a trophy's raw icon bytes into a Compose image.
 */
package org.zentavio.emulator.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import org.zentavio.emulator.Trophies
import org.zentavio.emulator.Trophy
import org.zentavio.emulator.TrophySet

/**
 * Returns null when no icon bytes exist or BitmapFactory cannot decode them, so callers must
 * handle a missing icon.
 */
internal fun loadTrophyIcon(set: TrophySet, trophy: Trophy): ImageBitmap? =
    Trophies.readIcon(set, trophy)?.let { raw ->
        BitmapFactory.decodeByteArray(raw, 0, raw.size)?.asImageBitmap()
    }
