/*
 * Walks the settings screen, opened from home with the Start button, through its categories. It
 * checks that each row's keys and taps write the expected value into Settings. openSettings waits
 * for home and then for the Resolution scale row, so each test starts in Graphics. Other tests
 * clear the shader cache folder and save the device log under the library, including the case
 * where the logs folder cannot be made.
 */
package org.zentavio.emulator

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The settings screen opened from home: every category and row, shader cache, log saving. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read builds a new Settings and sees what is stored now.
     */
    private val settings get() = Settings(context)

    @Before
    fun setUp() = setUpDevice()

    @After
    fun tearDown() = closeActivities()

    private fun openSettings(): Activity {
        val activity = launch(MainActivity::class.java).get()
        awaitText(activity, "Open executable")
        press(activity, KeyEvent.KEYCODE_BUTTON_START)
        awaitText(activity, "Resolution scale")
        return activity
    }

    /** Right steps the focused row forward, Left back again; [read] sees the stored value. */
    private fun <T> stepsForwardAndBack(activity: Activity, read: () -> T, forward: T) {
        val before = read()
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(forward, read())
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(before, read())
        // Down moves focus to the next row, so consecutive calls walk the rows in screen order.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN)
    }

    @Test
    fun everyCategoryAndRowWorksByKeysAndTaps() {
        val activity = openSettings()
        // Graphics: Confirm and a tap step forward too.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        press(activity, KeyEvent.KEYCODE_BUTTON_A)
        assertEquals(750L, settings.coreOption(CoreOption.ResolutionScale))
        tap(activity, "Resolution scale")
        assertEquals(500L, settings.coreOption(CoreOption.ResolutionScale))
        // Resolution is left at 500, and the calls that follow cover the next rows in order: UE
        // resolution, shadow scale and early depth.
        stepsForwardAndBack(activity, { settings.coreOption(CoreOption.ResolutionScale) }, 250L)
        stepsForwardAndBack(activity, { settings.ueResolution() }, 1000L)
        stepsForwardAndBack(activity, { settings.coreOption(CoreOption.ShadowScale) }, 500L)
        stepsForwardAndBack(activity, { settings.coreOption(CoreOption.EarlyDepth) }, 0L)

        // B returns focus to the category list and Down selects the next category; Right then
        // enters its rows.
        press(activity, KeyEvent.KEYCODE_BUTTON_B)
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        awaitText(activity, "Asynchronous shaders")
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        stepsForwardAndBack(activity, { settings.coreOption(CoreOption.AsyncShaders) }, 0L)
        stepsForwardAndBack(activity, { settings.coreOption(CoreOption.FrameLimit) }, 20L)
        stepsForwardAndBack(activity, { settings.coreOption(CoreOption.FrameGen) }, 2L)
        stepsForwardAndBack(activity, { settings.overlayMode }, OverlayMode.Full)

        tap(activity, "Controls")
        awaitText(activity, "On-screen gamepad while a game runs")
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        stepsForwardAndBack(activity, { settings.touchControls }, TouchControlsMode.Always)
        stepsForwardAndBack(activity, { settings.touchpadOverlay }, TouchControlsMode.Always)
        stepsForwardAndBack(activity, { settings.buttonLayout }, ButtonLayout.Nintendo)
        // Opacity steps by a tenth within 0.1..1.
        repeat(6) { press(activity, KeyEvent.KEYCODE_DPAD_RIGHT) }
        awaitText(activity, "‹  100 %  ›")
        assertEquals(1f, settings.controlsOpacity, 0.001f)
        repeat(12) { press(activity, KeyEvent.KEYCODE_DPAD_LEFT) }
        assertEquals(0.1f, settings.controlsOpacity, 0.001f)

        tap(activity, "System")
        tap(activity, "Check for updates")
        // Update checks start enabled, so one tap turns them off.
        assertFalse(settings.updateChecks)
        awaitText(activity, "‹  Disabled  ›")

        tap(activity, "About")
        awaitText(activity, "v1.0.0 (Alex-Example)")
        awaitText(activity, "Licence")
        awaitText(activity, "Device")
        startedActivities(activity, 0)
        for ((row, link) in listOf(
            "Discord" to "https://discord.example/zentavio",
            "Ko-fi" to "https://ko-fi.example/zentavio",
            "Buy Me a Coffee" to "https://buymeacoffee.example/zentavio",
        )) {
            tap(activity, row)
            val opened = startedActivities(activity).single()
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(link, opened.dataString)
        }
    }

    @Test
    fun clearShaderCacheRemovesEveryPipeline() {
        // Two pipeline files give the first clear something to remove, and the second clear finds
        // the folder empty.
        val cache = File(context.filesDir, "_PipelineCache").apply { mkdirs() }
        File(cache, "CUSA00001.bin").writeText("a")
        File(cache, "CUSA00002.bin").writeText("b")
        val activity = openSettings()
        tap(activity, "System")
        tap(activity, "Clear shader cache")
        awaitText(activity, "Shader cache cleared")
        // The folder itself remains, since list() returns its contents; only the files are gone.
        assertEquals(0, cache.list()!!.size)
        tap(activity, "Clear shader cache")
        awaitText(activity, "The shader cache is already empty")
    }

    @Test
    fun saveLogWritesTheDeviceLogUnderTheLibrary() {
        File(System.getenv("ZENTAVIO_LOGCAT")).writeText("12-16 12:00:00.000 I/ZentaVio: device log\n")
        val activity = openSettings()
        tap(activity, "System")
        tap(activity, "Save log")
        val status = texts(activity).first { it.startsWith("Log saved in ") }
        val saved = File(status.removePrefix("Log saved in "))
        // The log is written to a logs folder inside settings.libraryPath.
        assertEquals(File(settings.libraryPath, "logs"), saved.parentFile)
        assertEquals("12-16 12:00:00.000 I/ZentaVio: device log\n", saved.readText())

        // A library whose logs folder cannot be made: the failure shows.
        val blocker = File(context.cacheDir, "blocker").apply { writeText("file") }
        prefs().edit().putString("library_paths", File(blocker, "library").path).commit()
        // Activities are closed and settings reopened so that the new library path is read.
        closeActivities()
        val again = openSettings()
        tap(again, "System")
        tap(again, "Save log")
        awaitText(again, "Could not save the log")
        // On failure no path message appears, only the failure text.
        assertTrue(texts(again).none { it.startsWith("Log saved in ") })
    }
}
