package org.zentavio.emulator

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import java.io.File
import org.zentavio.emulator.model.GameItem
import org.zentavio.emulator.ui.screens.EmulationScreen
import org.zentavio.emulator.ui.theme.CapyPS5Theme
import org.libsdl.app.SDL

/**
 * Hosts a running game: sets up the core and SDL, applies the game's options
 * and GPU driver, then shows the emulation screen.
 */
class GameActivity : CapyActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Don't resize or pan the window when the on-screen keyboard shows.
        window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)

        val elf = intent.getStringExtra(EXTRA_ELF)
        // Without an ELF path there is nothing to run; the other extras have fallbacks.
        if (elf == null) {
            finish()
            return
        }
        val game = GameItem(
            titleId = intent.getStringExtra(EXTRA_TITLE_ID).orEmpty(),
            titleName = intent.getStringExtra(EXTRA_TITLE_NAME) ?: File(elf).name,
            directoryPath = intent.getStringExtra(EXTRA_DIR) ?: File(elf).parent.orEmpty(),
            elfPath = elf,
        )

        // Cleared before the core is initialised, so the file only holds errors from this run
        // onward.
        errorFile(this).delete()

        NativeBridge.nativeInit(filesDir.absolutePath, cacheDir.absolutePath)

        // A failure here is logged but not fatal; the game still starts.
        runCatching {
            SDL.setupJNI()
            SDL.initialize()
            SDL.setContext(this)
        }.onFailure { Log.e("ZentaVio-Audio", "SDL Java setup failed", it) }

        // Release the emulated pad whenever the input route reports true.
        InputRouter.onRouteChanged = { if (it) releaseEmulatedPad() }

        val settings = Settings(this)
        // Only the Nintendo layout swaps the face buttons.
        swapFaceButtons = settings.buttonLayout == ButtonLayout.Nintendo
        // Apply every emulation option before the game starts; AUTO_LANGUAGE for the
        // language falls back to the device's console language.
        for (option in CoreOption.entries) {
            var value: Long = settings.effectiveOption(game.titleId, option, game.isUnreal)
            if (option == CoreOption.Language && value == AUTO_LANGUAGE) {
                value = deviceConsoleLanguage()
            }
            NativeBridge.nativeSetOption(option.property, value)
        }
        // Empty directory and library when no custom driver is selected.
        val driver = GpuDrivers.find(this, settings.effectiveGpuDriver(game.titleId))
        NativeBridge.nativeSetGpuDriver(
            applicationInfo.nativeLibraryDir,
            driver?.dir?.absolutePath.orEmpty(),
            driver?.library.orEmpty(),
        )

        val version = Updater.versionText(this)
        setContent {
            CapyPS5Theme {
                EmulationScreen(
                    game,
                    settings,
                    version,
                    ::exitGame,
                )
            }
        }
    }

    /** Stop the core, finish the activity, and kill the process outright. */
    fun exitGame() {
        // A failing stop must not keep the activity from finishing or the process from being
        // killed.
        runCatching { NativeBridge.nativeStopGame() }
        finish()
        // Kills the whole app process, not just this screen, so the next launch starts a fresh
        // process rather than reusing this core's state.
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    companion object {
        private const val EXTRA_TITLE_ID = "title_id"
        private const val EXTRA_TITLE_NAME = "title_name"
        private const val EXTRA_DIR = "game_dir"
        private const val EXTRA_ELF = "game_elf"

        fun launch(context: Context, game: GameItem) {
            context.startActivity(
                Intent(context, GameActivity::class.java)
                    .putExtra(EXTRA_TITLE_ID, game.titleId)
                    .putExtra(EXTRA_TITLE_NAME, game.titleName)
                    .putExtra(EXTRA_DIR, game.directoryPath)
                    .putExtra(EXTRA_ELF, game.elfPath),
            )
        }

        /** File holding the last error message; cleared when a game starts. */
        fun errorFile(context: Context): File = File(context.filesDir, "last_error.txt")
    }
}
