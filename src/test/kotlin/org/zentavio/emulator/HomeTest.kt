/*
 * Drives MainActivity under Robolectric. It checks that a selected game, a picked executable or
 * launch extras in the starting Intent each start GameActivity with the right extras. It also
 * checks that the game options page writes per-game values through Settings. Before each test,
 * setUp prepares the device and writes two folder games, alpha and zeta, into the ZentaVio folder
 * on external storage, and tearDown closes the activities afterwards. Started intents are read
 * back from the home activity and compared in assertLaunched.
 */
package org.zentavio.emulator

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.view.KeyEvent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The home screen's jobs: launching a game, opening an executable, deep launches, game options. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use asks Environment for the storage directory at that moment, after
     * setUpDevice has run, instead of when the class is built.
     */
    private val library get() = File(Environment.getExternalStorageDirectory(), "ZentaVio")

    @After
    fun tearDown() = closeActivities()

    @Before
    fun setUp() {
        setUpDevice()
        folderGame(library, "alpha", "CUSA00001", "Alpha Run")
        folderGame(library, "zeta", "CUSA00002", "Zeta Quest")
    }

    /**
     * Compares the target class and the four extras GameActivity needs: title id, title name and
     * the game folder and executable as absolute paths.
     */
    private fun assertLaunched(intent: Intent, dir: File, elf: File, titleId: String, title: String) {
        assertEquals(GameActivity::class.java.name, intent.component?.className)
        assertEquals(titleId, intent.getStringExtra("title_id"))
        assertEquals(title, intent.getStringExtra("title_name"))
        assertEquals(dir.absolutePath, intent.getStringExtra("game_dir"))
        assertEquals(elf.absolutePath, intent.getStringExtra("game_elf"))
    }

    @Test
    fun selectedGameLaunchesByPadAndByTap() {
        launch(MainActivity::class.java).let { controller ->
            val activity = controller.get()
            // Alpha Run is selected first, so DPAD_RIGHT moves the selection to zeta, whose detail
            // line then shows its id and version.
            awaitText(activity, "Zeta Quest")
            press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
            awaitText(activity, "CUSA00002 · 01.000")
            press(activity, KeyEvent.KEYCODE_BUTTON_A)
            val zeta = File(library, "zeta")
            // single() fails unless the press started exactly one activity.
            val started = startedActivities(activity).single()
            assertLaunched(started, zeta, File(zeta, "eboot.bin"), "CUSA00002", "Zeta Quest")
            // Stopped behind the game, the home screen takes none of the keys the game's pause menu takes.
            controller.pause().stop()
            val game = launch(GameActivity::class.java, started).get()
            // BUTTON_MODE opens the pause menu; A on its first entry resumes, and after reopening
            // it, DPAD_LEFT then A picks Exit.
            press(game, KeyEvent.KEYCODE_BUTTON_MODE)
            awaitText(game, "Resume")
            press(game, KeyEvent.KEYCODE_BUTTON_A)
            awaitNoText(game, "Resume")
            press(game, KeyEvent.KEYCODE_BUTTON_MODE)
            press(game, KeyEvent.KEYCODE_DPAD_LEFT)
            press(game, KeyEvent.KEYCODE_BUTTON_A)
            assertTrue("Exit ends the game", game.isFinishing)
            // Gives the stopped home screen time to react to the keys sent to the game; it must
            // not start anything.
            idle(500)
            assertNull(shadowOf(activity).nextStartedActivity)
            // Resumed once the game ends, it takes the pad again.
            controller.restart().resume()
            idle()
            press(activity, KeyEvent.KEYCODE_BUTTON_A)
            assertLaunched(startedActivities(activity).single(), zeta, File(zeta, "eboot.bin"), "CUSA00002", "Zeta Quest")

            // A tap on a game only selects it and shows its detail line; Play then starts it.
            tap(activity, "Alpha Run")
            awaitText(activity, "CUSA00001 · 01.000")
            tap(activity, "Play")
            val alpha = File(library, "alpha")
            assertLaunched(startedActivities(activity).single(), alpha, File(alpha, "eboot.bin"), "CUSA00001", "Alpha Run")
        }
    }

    @Test
    fun pickedExecutableIsCopiedToImportedAndLaunched() {
        launch(MainActivity::class.java).let { controller ->
            val activity = controller.get()
            tap(activity, "Open executable")
            // The picked content is the ELF bytes plus three more, so the comparison below shows
            // the whole stream was copied, not just the header.
            pick(activity, contentUri("homebrew.elf", ELF + byteArrayOf(1, 2, 3)))
            val copy = File(context.filesDir, "imported/homebrew.elf")
            // For an imported file, the imported folder is the game folder, the title id is LOCAL
            // and the title is the file name.
            assertLaunched(startedActivities(activity).single(), copy.parentFile!!, copy, "LOCAL", "homebrew.elf")
            assertTrue((ELF + byteArrayOf(1, 2, 3)).contentEquals(copy.readBytes()))
        }
    }

    @Test
    fun deepLaunchStartsTheGameFromTheIntent() {
        val zeta = File(library, "zeta")
        // Title id and name are not in the extras; they must come from reading zeta's own
        // parameters.
        val intent = Intent(context, MainActivity::class.java)
            .putExtra("launch_elf", File(zeta, "eboot.bin").absolutePath)
            .putExtra("launch_dir", zeta.absolutePath)
        launch(MainActivity::class.java, intent).let { controller ->
            assertLaunched(startedActivities(controller.get()).single(), zeta, File(zeta, "eboot.bin"), "CUSA00002", "Zeta Quest")
            // Recreated, as on rotation, it does not boot the game again.
            controller.recreate()
            idle(500)
            assertNull(shadowOf(controller.get()).nextStartedActivity)
        }
        // Without launch_dir the ELF's folder is the game's; a missing ELF launches nothing.
        val loose = File(library, "demo.elf").apply { writeBytes(ELF) }
        launch(MainActivity::class.java, Intent().putExtra("launch_elf", loose.absolutePath)).let { controller ->
            assertLaunched(startedActivities(controller.get()).single(), library, loose, "ZentaVio", "ZentaVio")
        }
        launch(MainActivity::class.java, Intent().putExtra("launch_elf", File(library, "none.elf").absolutePath)).let { controller ->
            idle(500)
            assertNull(shadowOf(controller.get()).nextStartedActivity)
        }
    }

    @Test
    fun gameOptionsSetPerGameValuesDriverAndClearItsShaderCache() {
        val settings = Settings(context)
        // Files for two titles are made so that the clear below can be seen to remove only the
        // selected game's file.
        val cache = File(context.filesDir, "_PipelineCache").apply { mkdirs() }
        File(cache, "CUSA00001.bin").writeText("pipelines")
        File(cache, "CUSA00002.bin").writeText("pipelines")
        launch(MainActivity::class.java).let { controller ->
            val activity = controller.get()
            tap(activity, "Game options")
            // Alpha Run is the selected game when home opens, so the options page is for it.
            awaitText(activity, "Game options: Alpha Run")
            // The focused row's value shows between arrows.
            awaitText(activity, "‹  Global (Native)  ›")
            // From global, a step sets the first choice; Left and Right step on; back past the first is global.
            tap(activity, "Resolution scale")
            // The tap from global stores the first choice, 1000, as this game's own value.
            assertEquals(1000L, settings.gameOption("CUSA00001", CoreOption.ResolutionScale))
            press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
            awaitText(activity, "‹  75%  ›")
            // Right steps 1000 to 750; the two Left presses go back to 1000 and then past the
            // first choice to global, which removes the stored value.
            assertEquals(750L, settings.gameOption("CUSA00001", CoreOption.ResolutionScale))
            press(activity, KeyEvent.KEYCODE_DPAD_LEFT)
            press(activity, KeyEvent.KEYCODE_DPAD_LEFT)
            awaitText(activity, "‹  Global (Native)  ›")
            assertNull(settings.gameOption("CUSA00001", CoreOption.ResolutionScale))
            // Language is per game too; its global value is the device language.
            awaitText(activity, "Global (Device language)")

            tap(activity, "GPU driver")
            awaitText(activity, "‹  System driver  ›")
            // The system driver is stored for the game as an empty string.
            assertEquals("", settings.gameGpuDriver("CUSA00001"))

            tap(activity, "Clear this game's shader cache")
            awaitText(activity, "Shader cache cleared")
            assertFalse(File(cache, "CUSA00001.bin").exists())
            assertTrue(File(cache, "CUSA00002.bin").exists())
            // The second clear finds no file for CUSA00001, even though the file for CUSA00002 is
            // still there.
            tap(activity, "Clear this game's shader cache")
            awaitText(activity, "The shader cache is already empty")

            // B leaves the options page and returns to the game's details with their Play button.
            press(activity, KeyEvent.KEYCODE_BUTTON_B)
            awaitText(activity, "Play")
        }
    }

    @Test
    fun unrealTitleInheritsTheUnrealResolution() {
        // An Engine folder inside zeta makes it a title that isUnrealDir accepts.
        File(library, "zeta/Engine").mkdirs()
        launch(MainActivity::class.java).let { controller ->
            val activity = controller.get()
            awaitText(activity, "Zeta Quest")
            press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
            press(activity, KeyEvent.KEYCODE_DPAD_DOWN)
            press(activity, KeyEvent.KEYCODE_BUTTON_A)
            awaitText(activity, "Game options: Zeta Quest")
            // With no per-game value, the resolution row shows the UE resolution, 25%, as its
            // inherited value instead of the global Native.
            awaitText(activity, "‹  UE (25%)  ›")
        }
    }
}
