/*
 * Runs one game session: a black full-screen SurfaceView whose holder callback starts the game,
 * with the pause menu, settings and layers panels, the error card, touch controls and a
 * performance readout layered above it. Background coroutines poll the native core's text-prompt
 * state every 250 ms, the gamepad list every 2 s and, unless the overlay mode is Off, the
 * performance monitor every 500 ms, and they write the results into Compose state. The pause,
 * settings, layers and error flags together decide whether InputRouter sends pad input to the UI
 * or to the game. The text prompt, touch controls and edge-swipe strip all change the same few
 * state values, so which layer is drawn depends on that shared state.
 */
package org.zentavio.emulator.ui.screens

import android.view.InputDevice
import android.view.SurfaceView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.zentavio.emulator.CoreOption
import org.zentavio.emulator.InputRouter
import org.zentavio.emulator.NativeBridge
import org.zentavio.emulator.OverlayMode
import org.zentavio.emulator.R
import org.zentavio.emulator.Settings
import org.zentavio.emulator.TouchControlsMode
import org.zentavio.emulator.model.GameItem
import org.zentavio.emulator.telemetry.PerfMonitor
import org.zentavio.emulator.telemetry.PerfSnapshot
import org.zentavio.emulator.ui.NavKey
import org.zentavio.emulator.ui.OnNavKey
import org.zentavio.emulator.ui.components.LayersPanel
import org.zentavio.emulator.ui.components.PerfOverlay
import org.zentavio.emulator.ui.components.SettingsPanel
import org.zentavio.emulator.ui.components.TouchpadOverlay
import org.zentavio.emulator.ui.components.VirtualGamepad
import org.zentavio.emulator.ui.theme.Capy

@Composable
fun EmulationScreen(
    game: GameItem,
    settings: Settings,
    versionText: String,
    onExit: () -> Unit,
) {
    val ctx = LocalContext.current
    var showPause by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var showLayers by remember { mutableStateOf(false) }
    // Held as a MutableState object rather than only a delegate so the surface callback can write
    // the start-up failure message into it; a non-null value draws ErrorCard and sends pad input
    // to the UI.
    val errorState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorState
    // Checked once at first composition so the touch-controls decision is correct before the
    // 2-second poll below runs for the first time.
    var gamepadConnected by remember { mutableStateOf(hasPhysicalGamepad()) }
    var perfSnapshot by remember { mutableStateOf(PerfSnapshot()) }
    // Rolling FPS samples for PerfOverlay, capped at 60 entries by the sampling loop; being
    // remembered, it keeps its samples when the loop restarts after an overlay-mode change.
    val fpsHistory = remember { mutableStateListOf<Float>() }
    // Local copy of the core's prompt flag, refreshed by the polling loop; it hides touch
    // controls, shows the tap catcher and prompt card, and decides what system Back does.
    var overlayActive by remember { mutableStateOf(false) }
    var overlayTitle by remember { mutableStateOf("") }
    var overlayText by remember { mutableStateOf("") }
    val overlayFocus = remember { FocusRequester() }
    val imeController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val view = LocalView.current

    // Native text-input prompt: poll the core's overlay state and focus the TextField that
    // mirrors the native buffer; edits drive `nativeOverlaySetText` and OK/Cancel complete
    // the request.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so this loop lasts as long as the screen and stops when it
        // leaves composition.
        while (isActive) {
            val active = NativeBridge.nativeOverlayActive()
            // Title and text are read from the core only on the inactive-to-active edge, so later
            // polls never overwrite what the user has typed into the field.
            if (active && !overlayActive) {
                overlayTitle = NativeBridge.nativeOverlayTitle()
                overlayText = NativeBridge.nativeOverlayText()
            }
            // The previous value is saved before it is overwritten so the edge checks below can
            // tell a prompt opening from one closing.
            val wasActive = overlayActive
            overlayActive = active
            if (active && !wasActive) {
                // Give the new TextField a moment to enter composition before requesting focus.
                delay(250)
                // requestFocus throws if the FocusRequester is not yet attached to the field, and
                // that failure is ignored here. The opening edge therefore takes about 600 ms in
                // total: 250 ms before focus, 100 ms before showing the keyboard, then the normal
                // 250 ms poll delay.
                try { overlayFocus.requestFocus() } catch (_: Throwable) {}
                delay(100)
                imeController?.show()
            } else if (!active && wasActive) {
                // On the closing edge focus is forced off the removed field and the keyboard is
                // hidden, so neither stays up over the game.
                focusManager.clearFocus(force = true)
                imeController?.hide()
            }
            delay(250)
        }
    }

    // Route pad input to the UI while an overlay is open so its buttons can be navigated.
    val uiHasInput = showPause || showSettings || showLayers || errorMessage != null
    // Keyed on the combined flag, so InputRouter is updated only when an overlay opens or the last
    // one closes.
    LaunchedEffect(uiHasInput) {
        InputRouter.routeToUi = uiHasInput
    }

    DisposableEffect(Unit) {
        // A pause request from the input layer opens the same menu as the edge swipe and the touch
        // menu button.
        InputRouter.onPauseRequested = { showPause = true }
        // The handler returns true only when it consumed Back by cancelling an open core prompt;
        // false leaves Back to whatever handles it next. It reads overlayActive when it is called,
        // so it always sees the current value.
        InputRouter.onSystemBack = {
            if (overlayActive) { NativeBridge.nativeOverlayCancel(); true } else false
        }
        // Clears the callbacks and hands input back to the UI.
        EmulationScreenOnDispose()
    }

    LaunchedEffect(Unit) {
        // Re-scanning every 2 s lets Auto touch controls appear or hide when a pad is plugged in
        // or removed during play.
        while (isActive) { gamepadConnected = hasPhysicalGamepad(); delay(2_000) }
    }

    LaunchedEffect(settings.overlayMode) {
        // Keyed on the overlay mode, so switching to Off cancels any running loop, and switching
        // back creates a new PerfMonitor.
        if (settings.overlayMode == OverlayMode.Off) return@LaunchedEffect
        // Both creating the monitor and each sample run on the IO dispatcher; only the state
        // writes happen on the composition thread.
        val perf = withContext(Dispatchers.IO) { PerfMonitor(ctx) }
        while (isActive) {
            val snap = withContext(Dispatchers.IO) { perf.sample() }
            perfSnapshot = snap
            fpsHistory.add(snap.fps)
            // Dropping the oldest entry keeps 60 samples, which at one sample every 500 ms covers
            // about the last 30 seconds.
            if (fpsHistory.size > 60) fpsHistory.removeAt(0)
            delay(500)
        }
    }

    // Auto follows the polled gamepad flag: touch controls show only while no non-virtual gamepad
    // device is found.
    val showTouchControls = when (settings.touchControls) {
        TouchControlsMode.Always -> true
        TouchControlsMode.Never -> false
        TouchControlsMode.Auto -> !gamepadConnected
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        // The factory runs once per view, so the holder callback is added only once; it gets
        // errorState so a start-up failure can show the error card.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { viewContext ->
                SurfaceView(viewContext).apply {
                    // Hands the surface to the core and starts the game on the first creation;
                    // failures are shown in the error card.
                    holder.addCallback(EmulationScreenSurfaceCallback(game, ctx, errorState))
                }
            },
        )

        // While the core has a text prompt open, a full-screen catcher takes presses so they
        // don't reach the game surface.
        if (overlayActive) {
            // Drawn above the game surface and below the prompt card, this layer sends every press
            // to emulationScreenMouse while a prompt is open.
            Box(modifier = Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures(onPress = { emulationScreenMouse(this, it) }) })
        }

        // Native text-input prompt: the keyboard handles the entry; OK / Cancel buttons drive
        // the core directly.
        if (overlayActive) {
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 64.dp)
                    .fillMaxWidth(0.94f)
                    .background(Capy.surface, RoundedCornerShape(14.dp))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A blank title takes no space, so the field moves up to the top of the card.
                if (overlayTitle.isNotBlank()) {
                    Text(
                        text = overlayTitle,
                        color = Capy.textSecondary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Spacer(Modifier.height(6.dp))
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each edit updates local state and is also pushed to the core at once, so
                    // accepting from the keyboard's Done or from OK sends the text the core
                    // already holds.
                    OutlinedTextField(
                        value = overlayText,
                        onValueChange = { overlayText = it; NativeBridge.nativeOverlaySetText(it) },
                        modifier = Modifier.weight(1f).focusRequester(overlayFocus),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { NativeBridge.nativeOverlayAccept() }),
                        singleLine = true,
                    )
                    // Toggles the on-screen keyboard.
                    IconButton(onClick = {
                        val open = ViewCompat.getRootWindowInsets(view)
                            ?.isVisible(WindowInsetsCompat.Type.ime()) == true
                        if (open) imeController?.hide()
                        else {
                            // Focus is requested before showing the keyboard so it has a target;
                            // as above, a failure to focus is ignored.
                            try { overlayFocus.requestFocus() } catch (_: Throwable) {}
                            imeController?.show()
                        }
                    }) {
                        Icon(Icons.Outlined.Keyboard, contentDescription = "Toggle keyboard", tint = Capy.accent)
                    }
                    // OK and Cancel only notify the core; the card goes away when the polling loop
                    // sees the prompt has closed.
                    Button(onClick = { NativeBridge.nativeOverlayAccept() }) { Text("OK") }
                    TextButton(onClick = { NativeBridge.nativeOverlayCancel() }) { Text("Cancel") }
                }
            }
        }

        // Swipe right from the left edge to open the in-game menu; the strip is excluded from
        // system gestures.
        val gestureDensity = LocalDensity.current
        // Used to register the strip's window rectangle as a system-gesture exclusion area.
        val gestureView = LocalView.current
        // A 28 dp strip down the left edge that turns a rightward drag into opening the pause
        // menu.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .width(28.dp).fillMaxHeight()
                .onGloballyPositioned { coords ->
                    // Keep system gestures off this strip.
                    val rect = coords.boundsInWindow()
                    // Updated on every layout pass, so the exclusion area follows the strip's
                    // current window position.
                    gestureView.systemGestureExclusionRects = listOf(
                        android.graphics.Rect(
                            rect.left.toInt(), rect.top.toInt(),
                            rect.right.toInt(), rect.bottom.toInt(),
                        )
                    )
                }
                .pointerInput(gestureDensity) {
                // The drag total is kept across move events and reset at each new drag; leftward
                // movement lowers it.
                var total = 0f
                detectHorizontalDragGestures(
                    onDragStart = { total = 0f },
                    onHorizontalDrag = { change, delta ->
                        total += delta
                        // Open once the drag passes 72dp.
                        if (total > with(gestureDensity) { 72.dp.toPx() }) {
                            // Once the total passes the threshold (72 dp, for example 198 px at
                            // density 2.75), every further move is consumed and sets the flag
                            // again, which changes nothing.
                            change.consume()
                            showPause = true
                        }
                    },
                )
            },
        )

        // On-screen touch controls (touch_controls: Auto = only without a physical gamepad).
        if (showTouchControls && !overlayActive) {
            // Hidden while a prompt is open. Its touchpad shows unless the touchpad setting is
            // Never.
            VirtualGamepad(
                modifier = Modifier.fillMaxSize(),
                alpha = settings.controlsOpacity,
                showTouchpad = settings.touchpadOverlay != TouchControlsMode.Never,
                onMenu = { showPause = true },
            )
        } else if (settings.touchpadOverlay == TouchControlsMode.Always && !overlayActive) {
            // Touchpad only, without the virtual gamepad.
            TouchpadOverlay(modifier = Modifier.fillMaxSize(), alpha = settings.controlsOpacity)
        }

        // Always composed; the overlay mode is passed in, and the sampling loop gives it data only
        // while the mode is not Off.
        PerfOverlay(
            mode = settings.overlayMode,
            snapshot = perfSnapshot,
            fpsHistory = fpsHistory,
            modifier = Modifier.align(Alignment.TopStart).padding(10.dp),
        )

        // Opening settings leaves showPause true, so closing settings returns to this menu; the
        // layers action clears showPause, so closing layers returns straight to the game.
        AnimatedVisibility(
            visible = showPause && !showSettings && !showLayers,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            PauseMenu(
                item = game,
                settings = settings,
                onResume = { showPause = false },
                onSettings = { showSettings = true },
                onSystem = { showPause = false; showLayers = true },
                onExit = onExit,
            )
        }

        if (showSettings) {
            // The scrim under the settings panel closes settings when tapped.
            Box(
                modifier = Modifier.fillMaxSize().background(Capy.scrim).clickable { showSettings = false },
            )
            SettingsPanel(
                settings = settings,
                versionText = versionText,
                onClose = { showSettings = false },
                modifier = Modifier.align(Alignment.CenterEnd),
            )
        }

        if (showLayers) {
            LayersPanel(
                onClose = { showLayers = false },
                modifier = Modifier.align(Alignment.CenterEnd),
            )
        }

        // Composed last, so the error card lies above every other layer.
        errorMessage?.let { msg ->
            ErrorCard(message = msg, onExit = onExit)
        }
    }
}

/**
 * Bottom pause bar of five tiles chosen by d-pad or touch. The frame-gen tile cycles this title's
 * override through CoreOption.FrameGen's choices, saves it per title and sends it to the core at
 * once, so the change applies without a restart.
 */
@Composable
private fun PauseMenu(
    item: GameItem,
    settings: Settings,
    onResume: () -> Unit,
    onSettings: () -> Unit,
    onSystem: () -> Unit,
    onExit: () -> Unit,
) {
    val ctx = LocalContext.current
    // Seeded once from the title's effective setting. When cycling, the next index is ((index + 1)
    // % n + n) % n: with three choices, index 2 goes to 0, and a value not in the list (index -1)
    // goes to the first choice.
    var frameGen by remember {
        mutableStateOf(settings.effectiveOption(item.titleId, CoreOption.FrameGen, item.isUnreal))
    }
    // Cycle this title's frame-gen override.
    val cycleFrameGen: () -> Unit = {
        val vals = CoreOption.FrameGen.choices.map { it.first }
        val next = vals[((vals.indexOf(frameGen) + 1) % vals.size + vals.size) % vals.size]
        frameGen = next
        settings.updateGameOption(item.titleId, CoreOption.FrameGen, next)
        NativeBridge.nativeSetOption(CoreOption.FrameGen.property, next)
    }
    // Rebuilt on each recomposition so the frame-gen label follows frameGen. Exit must stay last,
    // because the tile colouring treats the last index as exit.
    val items: List<Triple<String, ImageVector, () -> Unit>> = listOf(
        Triple(stringResource(R.string.resume), Icons.Filled.PlayArrow, onResume),
        Triple(stringResource(R.string.settings), Icons.Outlined.Tune, onSettings),
        Triple(stringResource(R.string.layers), Icons.Outlined.Layers, onSystem),
        Triple("FG: " + CoreOption.FrameGen.label(ctx, frameGen), Icons.Outlined.Tune, cycleFrameGen),
        Triple(stringResource(R.string.exit), Icons.AutoMirrored.Outlined.Logout, onExit),
    )
    // Kept across recompositions and always within the five items because of the modulo steps
    // below.
    var selected by remember { mutableIntStateOf(0) }

    // Dpad left/right to move between items; confirm to activate; Back/Menu to close.
    OnNavKey { key ->
        when (key) {
            // Adding items.size before the modulo keeps the result non-negative: Left from 0 with
            // five items gives (0 - 1 + 5) % 5 = 4.
            NavKey.Left -> selected = (selected - 1 + items.size) % items.size
            NavKey.Right -> selected = (selected + 1) % items.size
            // Confirm runs the selected tile's action, the same one a tap on that tile runs.
            NavKey.Confirm -> items[selected].third()
            // Back and Menu close the menu in the same way as Resume.
            NavKey.Back, NavKey.Menu -> onResume()
            else -> {}
        }
    }

    // A tap on the scrim around the bar resumes the game.
    Box(modifier = Modifier.fillMaxSize().background(Capy.scrim).clickable { onResume() }, contentAlignment = Alignment.BottomStart) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Capy.surface)
                .clickable(enabled = false) {}
                .padding(horizontal = 28.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Current game (title + id) header.
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(item.titleName, style = MaterialTheme.typography.titleLarge, maxLines = 1)
                Spacer(Modifier.width(12.dp))
                Text(item.titleId, color = Capy.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each Triple is split into label, icon and action, and the position decides
                // selection and exit styling.
                items.forEachIndexed { i, (label, icon, action) ->
                    val sel = i == selected
                    // The exit tile is red in both states: red background with white text when
                    // selected, red text otherwise.
                    val isExit = i == items.lastIndex
                    val bg = when {
                        sel && isExit -> Capy.bad
                        sel -> Color.White
                        else -> Capy.surfaceHigh
                    }
                    val fg = when {
                        sel && isExit -> Color.White
                        sel -> Color.Black
                        isExit -> Capy.bad
                        else -> Capy.textPrimary
                    }
                    // A tap first moves the selection to the tile and then runs its action, so
                    // touch and d-pad leave the same tile highlighted.
                    Column(
                        modifier = Modifier
                            .width(112.dp)
                            .background(bg, RoundedCornerShape(14.dp))
                            .clickable { selected = i; action() }
                            .padding(vertical = 14.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = fg)
                        Text(label, color = fg, style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
            HintBar(
                listOf(
                    "◀ ▶" to stringResource(R.string.hint_choose),
                    "Ⓐ" to stringResource(R.string.hint_accept),
                    "Ⓑ" to stringResource(R.string.hint_back_to_game),
                ),
            )
        }
    }
}

/**
 * Full-screen blocking card shown when the game fails to start; Confirm, Back or a tap on the pill
 * button all leave through onExit, and it offers no way back into the game.
 */
@Composable
private fun ErrorCard(message: String, onExit: () -> Unit) {
    // Other keys are ignored, so the card stays up until the user exits.
    OnNavKey { key ->
        if (key == NavKey.Confirm || key == NavKey.Back) onExit()
    }
    Box(modifier = Modifier.fillMaxSize().background(Capy.scrim), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.width(420.dp).background(Capy.surface, RoundedCornerShape(16.dp)).padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(stringResource(R.string.error_start_title), color = Capy.bad, style = MaterialTheme.typography.titleLarge)
            Text(message, color = Capy.textSecondary, style = MaterialTheme.typography.bodyMedium)
            Text(
                stringResource(R.string.back_to_home_a),
                color = Color.White,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier
                    .background(Capy.accent, RoundedCornerShape(50))
                    .clickable { onExit() }
                    .padding(horizontal = 18.dp, vertical = 9.dp),
            )
        }
    }
}

/**
 * True when any input device is a real gamepad; the result drives the Auto touch-controls mode.
 */
private fun hasPhysicalGamepad(): Boolean = InputDevice.getDeviceIds().any { id ->
    val d = InputDevice.getDevice(id) ?: return@any false
    // A device id can map to no device if it was removed during the scan; such ids and virtual
    // devices are skipped.
    if (d.isVirtual) return@any false
    // Infix and binds tighter than ==, so this checks that every bit of SOURCE_GAMEPAD is set in
    // the device's sources.
    d.sources and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD
}
