/*
 * Compose helpers for screens: one forwards controller navigation keys from UiInput to a handler
 * while enabled and the screen is resumed, the other decodes an image file on the IO dispatcher at
 * a reduced sample size and exposes it as state.
 */
package org.zentavio.emulator.ui

import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun OnNavKey(enabled: Boolean = true, handler: (NavKey) -> Unit) {
    // Keeps the collector pointed at the latest handler without restarting the effect.
    val current = rememberUpdatedState(handler)
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on enabled, so toggling it cancels the running collection; while disabled, or while
    // the screen is not resumed (another activity in front of it), nothing collects, and keys
    // emitted meanwhile are not replayed later.
    LaunchedEffect(enabled, lifecycle) {
        if (!enabled) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { UiInput.keys.collect { current.value(it) } }
    }
}

/** Loads a bitmap from disk off the UI thread, downsampled. Returns null while loading. */
@Composable
fun rememberImage(path: String?, maxSize: Int): State<ImageBitmap?> =
    produceState<ImageBitmap?>(null, path) {
        value = if (path == null) null else withContext(Dispatchers.IO) {
            runCatching {
                // The first pass reads only the dimensions and allocates no pixels.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(path, bounds)
                var sample = 1
                // Doubles the sample while both halved sides still reach maxSize, e.g. 4000x3000
                // with maxSize 1000 gives sample 2 and a 2000x1500 bitmap.
                while (bounds.outWidth / (sample * 2) >= maxSize &&
                    bounds.outHeight / (sample * 2) >= maxSize
                ) {
                    sample *= 2
                }
                BitmapFactory.decodeFile(
                    path,
                    BitmapFactory.Options().apply { inSampleSize = sample },
                )?.asImageBitmap()
            }.getOrNull()
        }
    }
