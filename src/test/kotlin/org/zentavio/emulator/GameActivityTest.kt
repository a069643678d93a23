/*
 * Starts GameActivity the way the home screen does and checks what reaches the core through the
 * log of NativeBridge calls that coreLog reads. The checks cover the order of options, driver,
 * surface and game, then pad, touch and prompt input, and pass toggles. Every test goes through
 * start, which replays the intent GameActivity.launch sends from a throwaway host activity and
 * then calls surfaceCreated on the view's fake holder itself. Settings are written straight to the
 * zentavio shared preferences before start, so the activity reads them at launch. Tests that need
 * a new launch with other settings close the running activities first.
 */
package org.zentavio.emulator

import android.app.Activity
import android.content.Context
import android.hardware.input.InputManager
import android.system.OsConstants
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowOs
import org.zentavio.emulator.model.GameItem

/** A game started as the home screen starts it, with the core stand-in behind NativeBridge. */
@RunWith(RobolectricTestRunner::class)
class GameActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("zentavio", Context.MODE_PRIVATE)
    private lateinit var gameDir: File

    @Before
    fun setUp() {
        setUpDevice()
        // Each test gets a game folder with the id CUSA00042, which the per-game preference keys
        // below use.
        gameDir = folderGame(context.cacheDir, "game", "CUSA00042", "Test Game")
        InputRouter.routeToUi = true
    }

    @After
    fun tearDown() = closeActivities()

    /** GameActivity from the intent GameActivity.launch sends, then the surface the window creates. */
    private fun start(game: GameItem = GameItem.fromGameDir(gameDir)): GameActivity {
        // The host only serves to call launch on; the intent it records as started is the one
        // GameActivity is built from.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        GameActivity.launch(host, game)
        val activity = launch(GameActivity::class.java, shadowOf(host).nextStartedActivity).get()
        val surfaceView = surfaceView(activity.window.decorView)!!
        val holder = shadowOf(surfaceView).fakeSurfaceHolder
        // The callbacks are copied before the loop, so a callback that adds or removes another
        // does not disturb the iteration.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        idle()
        return activity
    }

    /**
     * Depth-first search of the view tree for the first SurfaceView. It returns null when there is
     * none, and the !! in start turns that into a failure.
     */
    private fun surfaceView(v: View): SurfaceView? = when (v) {
        is SurfaceView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { surfaceView(v.getChildAt(it)) }
        else -> null
    }

    /**
     * The most recent controller state sent; last throws if no such line was logged.
     */
    private fun lastPad(activity: Activity) = coreLog(activity).last { it.startsWith("nativeSendControllerInput") }

    @Test
    fun launchHandsOptionsDriverSurfaceAndGameToTheCore() {
        val driverDir = File(context.filesDir, "gpu_drivers/Turnip_1").apply { mkdirs() }
        File(driverDir, "libvulkan_turnip.so").writeText("so")
        File(driverDir, "meta.json").writeText("""{"name":"Turnip","driverVersion":"1","libraryName":"libvulkan_turnip.so"}""")
        // A global resolution scale, per-game frame limit and driver keyed by the game id, and the
        // Nintendo button layout.
        prefs.edit().putLong("opt_ResolutionScale", 500).putLong("game_CUSA00042_FrameLimit", 30)
            .putString("game_CUSA00042_gpu_driver", "Turnip_1").putString("button_layout", "Nintendo").commit()
        val locale = Locale.getDefault()
        // The default locale is switched to French for the language option and restored in
        // finally, so a failure does not carry it into later tests.
        Locale.setDefault(Locale.FRANCE)
        try {
            val activity = start()
            val log = coreLog(activity)
            val init = log.indexOf("nativeInit \"${context.filesDir.absolutePath}\" \"${context.cacheDir.absolutePath}\"")
            val options = listOf(
                "resolution_scale\" 500", "shadow_scale\" 1000", "early_depth\" 1", "async_shaders\" 1",
                "frame_limit\" 30", "frame_gen\" 1", "language\" 2",
            ).map { log.indexOf("nativeSetOption \"$it") }
            val driver = log.indexOf(
                "nativeSetGpuDriver \"${context.applicationInfo.nativeLibraryDir}\" \"${driverDir.absolutePath}\" \"libvulkan_turnip.so\"",
            )
            val surface = log.indexOf("nativeSetSurface null")
            val game = log.indexOf("nativeStartGame \"${gameDir.absolutePath}\" \"${gameDir.absolutePath}/eboot.bin\" -> true")
            // indexOf gives -1 for a missing line, so these checks also fail when a call is
            // absent. nativeInit must come first, every option after it, the driver after all
            // options, then the surface, then the game.
            assertTrue(log.toString(), init == 0 && options.all { it > init } && driver > options.max())
            assertTrue(log.toString(), surface > driver && game > surface)

            // The Nintendo layout: the bottom face button sends the circle bit.
            press(activity, KeyEvent.KEYCODE_BUTTON_A)
            assertTrue(coreLog(activity).any { it.startsWith("nativeSendControllerInput 8192 ") })
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun errorCardForAMissingOrRefusedExecutableLeavesTheGame() {
        val missing = File(gameDir, "missing.bin").absolutePath
        // The executable path names a file that does not exist, so nativeStartGame is never
        // called.
        val first = start(GameItem("CUSA00042", "Test Game", gameDir.absolutePath, missing))
        awaitText(first, "Could not start the game")
        awaitText(first, "The executable was not found: $missing")
        assertFalse(coreLog(first).any { it.startsWith("nativeStartGame") })
        // Leaving through the card stops the game and finishes the activity.
        tap(first, "Ⓐ Back to home")
        assertTrue(coreLog(first).contains("nativeStopGame") && first.isFinishing)

        // An eboot.bin that is not an executable does reach the core, which refuses it; A on the
        // card leaves the same way as its button.
        File(gameDir, "eboot.bin").writeText("not an executable")
        val second = start()
        awaitText(second, "The core could not start this executable.")
        press(second, KeyEvent.KEYCODE_BUTTON_A)
        assertTrue(coreLog(second).contains("nativeStopGame") && second.isFinishing)
    }

    @Test
    fun padReachesTheCoreAndPausesAndNavigatesMenus() {
        val activity = start()
        press(activity, KeyEvent.KEYCODE_BUTTON_A)
        // The press logs 16384, and the release right after it logs the all-zero state, which ends
        // up as the last line.
        assertTrue(coreLog(activity).any { it.startsWith("nativeSendControllerInput 16384 ") })
        assertEquals("nativeSendControllerInput 0 0.00 0.00 0.00 0.00 0.00 0.00", lastPad(activity))

        // Sticks, triggers (past 0.1 also their bits) and the hat (d-pad bits).
        val coords = MotionEvent.PointerCoords().apply {
            setAxisValue(MotionEvent.AXIS_X, 0.5f)
            setAxisValue(MotionEvent.AXIS_Y, -0.25f)
            setAxisValue(MotionEvent.AXIS_Z, 1f)
            setAxisValue(MotionEvent.AXIS_RTRIGGER, 0.75f)
            setAxisValue(MotionEvent.AXIS_HAT_X, 1f)
        }
        val props = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_UNKNOWN }
        // One joystick move carries all five axes at once: X 0.5, Y -0.25, Z 1, right trigger 0.75
        // and hat right.
        val motion = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(props), arrayOf(coords), 0, 0,
            1f, 1f, 1, 0, InputDevice.SOURCE_JOYSTICK, 0)
        activity.dispatchGenericMotionEvent(motion)
        assertEquals("nativeSendControllerInput 544 0.50 -0.25 1.00 0.00 0.00 0.75", lastPad(activity))

        // Holding Select then Start pauses; the held buttons are released once the menu takes the pad.
        activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT, 0, 0, 0, 0, 0, InputDevice.SOURCE_GAMEPAD))
        activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START, 0, 0, 0, 0, 0, InputDevice.SOURCE_GAMEPAD))
        awaitText(activity, "Resume")
        assertEquals("nativeSendControllerInput 0 0.00 0.00 0.00 0.00 0.00 0.00", lastPad(activity))
        // Pad messages counted so far; the same count after navigating the menu shows that no pad
        // input reached the core meanwhile.
        val sent = coreLog(activity).count { it.startsWith("nativeSendControllerInput") }
        // In the menu the pad moves through it: the stick held right moves once, then the d-pad;
        // that is Layers.
        repeat(2) { activity.dispatchGenericMotionEvent(motion); idle() }
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        press(activity, KeyEvent.KEYCODE_BUTTON_A)
        awaitText(activity, "Render passes of the running game; turn one off to see what it draws.")
        assertEquals(sent, coreLog(activity).count { it.startsWith("nativeSendControllerInput") })
        press(activity, KeyEvent.KEYCODE_BUTTON_B)
        // The Layers entry no longer shows after B, so both the panel and the menu are closed.
        awaitNoText(activity, "Layers")

        // Mode, and Back from a keyboard, pause too.
        press(activity, KeyEvent.KEYCODE_BUTTON_MODE)
        awaitText(activity, "Resume")
        press(activity, KeyEvent.KEYCODE_BUTTON_B)
        awaitNoText(activity, "Resume")
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        awaitText(activity, "Resume")
    }

    @Test
    fun touchControlsFollowTheirModeAndReachTheCore() {
        // Touch controls off but the touchpad overlay forced on: only the touchpad appears, with
        // no L2 button.
        prefs.edit().putString("touch_controls", "Never").putString("touchpad_overlay", "Always").commit()
        val touchpadOnly = start()
        awaitText(touchpadOnly, "TOUCHPAD")
        assertFalse("L2" in texts(touchpadOnly))
        closeActivities()

        // Auto without a physical pad: shown.
        prefs.edit().putString("touch_controls", "Auto").putString("touchpad_overlay", "Auto").commit()
        val touchControls = start()
        awaitText(touchControls, "L2")

        // A button, the left stick, the touchpad and its click, then ☰.
        touch(touchControls, "✕")
        assertTrue(coreLog(touchControls).any { it.startsWith("nativeSendControllerInput 16384 ") })
        // The left stick (116 dp) sits 14 dp right of the d-pad, bottom-aligned with it; the d-pad's
        // ▶ and ▼ buttons (42 dp) touch its right and bottom edges (1 dp = 1 px).
        val dpadRight = node(touchControls, "▶").boundsInWindow.center.x + 21f
        val dpadBottom = node(touchControls, "▼").boundsInWindow.center.y + 21f
        // The stick's centre lies half its 116 dp (58) in from its left and bottom edges: the
        // d-pad's right edge plus the 14 dp gap plus 58, and the d-pad's bottom minus 58.
        val centre = Offset(dpadRight + 14f + 58f, dpadBottom - 58f)
        // A 29 px drag is half the 58 px radius, so the x axis should peak near 0.5. The repeated
        // last point holds it there; after the lift the last state is all zero.
        swipe(touchControls, listOf(centre, centre + Offset(20f, 0f), centre + Offset(29f, 0f), centre + Offset(29f, 0f)))
        val stickX = coreLog(touchControls).filter { it.startsWith("nativeSendControllerInput 0 ") }
            .map { it.split(" ")[2].toFloat() }
        assertEquals(0.5f, stickX.max(), 0.03f)
        assertEquals("nativeSendControllerInput 0 0.00 0.00 0.00 0.00 0.00 0.00", lastPad(touchControls))
        val touchpad = node(touchControls, "TOUCHPAD").boundsInWindow
        // Two equal points make a tap on the touchpad: a touch down and up in slot 0 plus a click
        // press, whose release is logged later.
        swipe(touchControls, listOf(touchpad.center, touchpad.center))
        val log = coreLog(touchControls)
        assertTrue(log.any { it.startsWith("nativeSendTouch 0 true ") })
        assertTrue(log.any { it.startsWith("nativeSendTouch 0 false") })
        assertTrue(log.contains("nativeSetTouchpadClick true"))
        waitUntil("the click released") { coreLog(touchControls).contains("nativeSetTouchpadClick false") }
        touch(touchControls, "☰")
        awaitText(touchControls, "Resume")
        closeActivities()

        // Auto with a physical pad connected: hidden.
        val pad = InputDevice.Builder().setId(7).setName("Pad").setSources(InputDevice.SOURCE_GAMEPAD).build()
        // Registering device 7 as a gamepad makes Auto treat a physical pad as connected.
        shadowOf(context.getSystemService(InputManager::class.java)).addInputDevice(pad)
        val padConnected = start()
        // Waiting for the FPS text first ensures the game screen is drawn, so a missing L2 cannot
        // just mean the screen has not appeared yet.
        waitUntil("the game screen") { texts(padConnected).any { it.endsWith(" FPS") } }
        assertFalse("L2" in texts(padConnected))
    }

    @Test
    fun pauseMenuOpensByEdgeSwipeAndRunsEachEntry() {
        val activity = start()
        // Seven points from x 4 to x 244 at y 270 start at the left edge and move right; the last
        // point repeats the end before release.
        swipe(activity, (0..6).map { Offset(4f + it * 40f, 270f) } + Offset(244f, 270f))
        awaitText(activity, "Resume")
        tap(activity, "Resume")
        awaitNoText(activity, "Resume")

        press(activity, KeyEvent.KEYCODE_BUTTON_MODE)
        // The frame generation entry steps from Disabled to 2×. It is saved per game as 2 and sent
        // to the core as frame_gen 2.
        tap(activity, "FG: Disabled")
        awaitText(activity, "FG: 2×")
        assertEquals(2L, Settings(context).gameOption("CUSA00042", CoreOption.FrameGen))
        assertTrue(coreLog(activity).contains("nativeSetOption \"frame_gen\" 2"))

        tap(activity, "Settings")
        awaitText(activity, "Ⓑ Close")
        tap(activity, "Ⓑ Close")
        // Closing the panel goes back to the menu.
        awaitNoText(activity, "Ⓑ Close")
        // Exit stops the game in the core and finishes the activity.
        tap(activity, "Exit")
        assertTrue(coreLog(activity).contains("nativeStopGame") && activity.isFinishing)
    }

    @Test
    fun settingsPanelChangesOverlayTouchControlsAndOpacity() {
        val activity = start()
        press(activity, KeyEvent.KEYCODE_BUTTON_MODE)
        tap(activity, "Settings")
        // Gives the panel time to open before the keys move focus.
        idle(1000)
        // These five keys set the overlay to Full, touch controls to Always and the opacity to
        // 0.5, as asserted below.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(OverlayMode.Full, Settings(activity).overlayMode)
        assertEquals(TouchControlsMode.Always, Settings(activity).touchControls)
        assertEquals(0.5f, Settings(activity).controlsOpacity, 0.001f)

        tap(activity, "Off")
        tap(activity, "Never")
        val slider = nodes(activity).first { SemanticsActions.SetProgress in it.config }
        // The slider is moved through its SetProgress semantics action, and 0.3 is saved as the
        // opacity.
        slider.config[SemanticsActions.SetProgress].action!!.invoke(0.3f)
        idle()
        assertEquals(OverlayMode.Off, Settings(activity).overlayMode)
        assertEquals(TouchControlsMode.Never, Settings(activity).touchControls)
        assertEquals(0.3f, Settings(activity).controlsOpacity, 0.001f)
    }

    @Test
    fun layersListThePassesAndToggleThem() {
        val activity = start()
        press(activity, KeyEvent.KEYCODE_BUTTON_MODE)
        tap(activity, "Layers")
        // Each row shows the pass number and its target size, with a detail line of draws, targets
        // and the ps value.
        awaitText(activity, "Pass 1  ·  1920×1080")
        awaitText(activity, "Pass 2  ·  960×540")
        awaitText(activity, "412 draws · 3 targets · ps 0x5eed0001")
        // A on the first row turns that pass off by its ps value, and A again turns it back on.
        press(activity, KeyEvent.KEYCODE_BUTTON_A)
        assertTrue(coreLog(activity).contains("nativeSetPassSkipped 0x5eed0001 true"))
        awaitText(activity, "OFF")
        idle(600)
        // Of the three rows, only the first reads OFF after the labels settle.
        assertEquals(listOf("OFF", "ON", "ON"), texts(activity).filter { it == "ON" || it == "OFF" })
        press(activity, KeyEvent.KEYCODE_BUTTON_A)
        assertTrue(coreLog(activity).contains("nativeSetPassSkipped 0x5eed0001 false"))
        tap(activity, "Pass 2  ·  960×540")
        assertTrue(coreLog(activity).contains("nativeSetPassSkipped 0x5eed0002 true"))
        // Y clears every skipped pass at once, so all three rows read ON again.
        press(activity, KeyEvent.KEYCODE_BUTTON_Y)
        assertTrue(coreLog(activity).contains("nativeClearSkippedPasses"))
        idle(600)
        assertEquals(listOf("ON", "ON", "ON"), texts(activity).filter { it == "ON" || it == "OFF" })
        // Passes the core stops reporting keep their rows, as not drawn.
        NativeBridge.nativeStopGame()
        waitUntil("passes not drawn") { texts(activity).count { it.startsWith("Not drawn") } == 3 }
    }

    @Test
    fun performanceOverlayShowsFiguresFromTheCoreCounters() {
        val compact = start()
        waitUntil("a frame rate above zero") {
            // The sleep gives the core counters real time to advance between checks, since the
            // frame rate is derived from them.
            texts(compact).any { it.endsWith(" FPS") && it != "0 FPS" }.also { if (!it) Thread.sleep(50) }
        }
        // The compact overlay shows only the frame rate, with no frame time line.
        assertFalse(texts(compact).any { it.startsWith("Frame ") })
        closeActivities()

        prefs.edit().putString("overlay_mode", "Full").putLong("opt_FrameLimit", 30).commit()
        // The device's memory page size, which Robolectric leaves at 0.
        ShadowOs.setSysconfValue(OsConstants._SC_PAGESIZE, 4096)
        val full = start()
        // The longest frame comes straight from the core (the 30 FPS limit), the frame time from its frame count.
        val frame = Regex("Frame \\d+\\.\\d ms · max 33\\.3 ms")
        waitUntil("a frame time") {
            texts(full).any { frame.matches(it) && !it.startsWith("Frame 0.0") }.also { if (!it) Thread.sleep(50) }
        }
        // CPU load and the app's memory come from /proc.
        waitUntil("CPU load") { texts(full).any { Regex("CPU \\d+%").matches(it) } }
        // App RAM must be at least 1 MB, which depends on the page size set above.
        assertTrue(texts(full).toString(), texts(full).any { Regex("App RAM [1-9]\\d* MB").matches(it) })
        closeActivities()

        prefs.edit().putString("overlay_mode", "Off").commit()
        val off = start()
        // With the overlay Off, even 1.5 s of idling shows no FPS text.
        idle(1500)
        assertFalse(texts(off).any { it.endsWith("FPS") })
    }

    @Test
    fun corePromptMirrorsTextAndClosesEachWay() {
        // The prompt file holds the title on its first line and the starting text on the second.
        File(context.filesDir, "core-prompt.txt").writeText("Player name\nKratos")
        val closings = listOf("OK", "Done", "Cancel", "Back")
        // Each closing way gets a fresh game. OK and the keyboard's Done accept with the edited
        // text; Cancel and Back cancel.
        for (closing in closings) {
            val activity = start()
            awaitText(activity, "Player name")
            awaitText(activity, "Kratos")
            val field = nodes(activity).first { SemanticsActions.SetText in it.config }
            field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Atreus"))
            idle()
            // The edit is mirrored to the core at once, before the prompt closes.
            assertTrue(coreLog(activity).contains("nativeOverlaySetText \"Atreus\""))
            when (closing) {
                "OK" -> tap(activity, "OK")
                "Done" -> nodes(activity).first { SemanticsActions.OnImeAction in it.config }
                    .config[SemanticsActions.OnImeAction].action!!.invoke()
                "Cancel" -> tap(activity, "Cancel")
                "Back" -> activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            }
            val expected = if (closing == "OK" || closing == "Done") "nativeOverlayAccept \"Atreus\"" else "nativeOverlayCancel"
            waitUntil("$closing: $expected") { expected in coreLog(activity) }
            awaitNoText(activity, "Player name")
            closeActivities()
        }

        // A tap beside the prompt reaches the core as a press and a release.
        val activity = start()
        awaitText(activity, "Player name")
        // Two equal points are a tap at 300, 450 beside the prompt; the core must get the press
        // first and the release after it at the same spot.
        swipe(activity, listOf(Offset(300f, 450f), Offset(300f, 450f)))
        val log = coreLog(activity)
        assertTrue(log.toString(), log.contains("nativeOverlayMouse 300.0 450.0 true"))
        assertTrue(log.indexOf("nativeOverlayMouse 300.0 450.0 false") > log.indexOf("nativeOverlayMouse 300.0 450.0 true"))
    }
}
