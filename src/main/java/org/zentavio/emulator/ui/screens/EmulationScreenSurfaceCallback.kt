/*
 * Connects an Android surface's lifecycle to native rendering and starts the game once. Each
 * creation, and each change with a valid surface, hands the surface to native code, and
 * destruction releases it. The first creation checks that the ELF file exists, then launches the
 * game and reports any failure through loadError as localized text.
 */
package org.zentavio.emulator.ui.screens

import android.content.Context
import android.view.SurfaceHolder
import androidx.compose.runtime.MutableState
import java.io.File
import org.zentavio.emulator.NativeBridge
import org.zentavio.emulator.R
import org.zentavio.emulator.model.GameItem

class EmulationScreenSurfaceCallback(
    private val game: GameItem,
    private val context: Context,
    private val loadError: MutableState<String?>,
) : SurfaceHolder.Callback {
    // The game is started only on the first surface creation.
    private var started = false

    override fun surfaceCreated(holder: SurfaceHolder) {
        NativeBridge.nativeSetSurface(holder.surface)
        // A later creation only rebinds the surface; started is set before the checks, so a failed
        // load is not retried.
        if (started) return
        started = true

        if (!File(game.elfPath).exists()) {
            loadError.value = context.getString(R.string.error_elf_missing, game.elfPath)
            return
        }

        val loaded = NativeBridge.nativeStartGame(game.directoryPath, game.elfPath)
        if (!loaded) {
            loadError.value = context.getString(R.string.error_elf_start)
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        if (holder.surface.isValid) {
            NativeBridge.nativeSetSurface(holder.surface)
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        NativeBridge.nativeDestroySurface()
    }
}
