/*
 * Draws an on-screen controller over the emulator view and forwards its state to the native side.
 * Each control reports presses or stick motion through callbacks into VirtualGamepad, which keeps
 * one remembered bitmask of held buttons and one six-slot axis array. Every change rewrites the
 * relevant bit or slots, then send pushes the whole snapshot in one native call. Buttons are
 * NativeBridge bit values combined with or and and-not, so several can be held at once. The
 * touchpad is handed neither the mask nor the axes and does its touch handling in its own pointer
 * loop.
 */
package org.zentavio.emulator.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zentavio.emulator.NativeBridge

@Composable
fun VirtualGamepad(
    modifier: Modifier = Modifier,
    alpha: Float = 0.65f,
    showTouchpad: Boolean = true,
    onMenu: () -> Unit = {}
) {
    // The mask is remembered so it survives recomposition. Callbacks read and write intValue at
    // event time, so a press on one control keeps the bits already set by others.
    val buttons = remember { mutableIntStateOf(0) }
    // Slots 0–1 are left stick x/y, 2–3 right stick x/y, and 4 and 5 the L2 and R2 triggers. The
    // array is changed in place and Compose does not observe it, so writes cause no recomposition;
    // only send reads it.
    val axes = remember { FloatArray(6) }

    // Sets or clears one bit, then sends the full snapshot. For example, mask 0b0101 with bit
    // 0b0100 released gives 0b0101 and 0b1011 = 0b0001. Repeating a press leaves the mask
    // unchanged but still sends.
    fun button(bit: Int, pressed: Boolean) {
        buttons.intValue = if (pressed) buttons.intValue or bit else buttons.intValue and bit.inv()
        send(axes, buttons)
    }

    Box(modifier.fillMaxSize().alpha(alpha).padding(16.dp)) {
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 8.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                GamepadButton("L2", 56.dp, 36.dp) {
                    // The trigger is digital here. The axis is written as 0 or 1 before button()
                    // runs, so its single send carries both the trigger axis and its bit.
                    axes[4] = if (it) 1f else 0f
                    button(NativeBridge.BTN_L2, it)
                }
                GamepadButton("L1", 56.dp, 36.dp) { button(NativeBridge.BTN_L1, it) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Bottom) {
                DPad { bit, pressed -> button(bit, pressed) }
                // The stick reports x and y in -1..1, with y growing downward as in screen
                // coordinates. A release reports (0, 0), which is written to the slots and sent.
                AnalogStick { x, y ->
                    axes[0] = x
                    axes[1] = y
                    send(axes, buttons)
                }
            }
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 8.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.End
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                GamepadButton("R1", 56.dp, 36.dp) { button(NativeBridge.BTN_R1, it) }
                GamepadButton("R2", 56.dp, 36.dp) {
                    axes[5] = if (it) 1f else 0f
                    button(NativeBridge.BTN_R2, it)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Bottom) {
                AnalogStick { x, y ->
                    axes[2] = x
                    axes[3] = y
                    send(axes, buttons)
                }
                FaceButtons { bit, pressed -> button(bit, pressed) }
            }
        }

        Row(
            modifier = Modifier.align(Alignment.TopCenter),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // CREATE and OPTIONS map to the select and start bits of the shared mask.
            GamepadButton("CREATE", 70.dp, 30.dp, fontSize = 10) { button(NativeBridge.BTN_SELECT, it) }
            if (showTouchpad) {
                Touchpad(Modifier.size(220.dp, 96.dp))
            }
            GamepadButton("OPTIONS", 70.dp, 30.dp, fontSize = 10) { button(NativeBridge.BTN_START, it) }
            // Fires onMenu on press only. Release is ignored, and the mask is never touched.
            GamepadButton("☰", 36.dp, 30.dp, fontSize = 14) { if (it) onMenu() }
        }
    }
}

/**
 * Reads the mask and all six axes at call time, so each call carries complete state rather than a
 * delta. Argument order matches the slot order of axes.
 */
private fun send(axes: FloatArray, buttons: MutableIntState) {
    NativeBridge.nativeSendControllerInput(
        buttons.intValue, axes[0], axes[1], axes[2], axes[3], axes[4], axes[5]
    )
}

@Composable
fun TouchpadOverlay(modifier: Modifier = Modifier, alpha: Float = 0.65f) {
    Box(modifier.fillMaxSize().alpha(alpha).padding(top = 16.dp)) {
        Touchpad(Modifier.align(Alignment.TopCenter).size(240.dp, 104.dp))
    }
}

@Composable
fun Touchpad(modifier: Modifier = Modifier) {
    // These two flags only drive the background and border colours here. They are handed to
    // touchpadPointerLoop together with the composition's coroutine scope.
    val touching = remember { mutableStateOf(false) }
    val clicked = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    val shape = RoundedCornerShape(16.dp)
    Box(
        modifier = modifier
            .clip(shape)
            .background(if (touching.value) Color(0x664466AA) else Color(0x44222A3A))
            .border(1.dp, if (clicked.value) Color(0xFF00E5FF) else Color(0x44FFFFFF), shape)
            .pointerInput(Unit) {
                // Sends the touches in two slots and a short still tap as a touchpad click.
                awaitPointerEventScope { touchpadPointerLoop(coroutineScope, clicked, touching) }
            },
        contentAlignment = Alignment.Center
    ) {
        Text("TOUCHPAD", color = Color(0x88FFFFFF), fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun AnalogStick(diameter: Dp = 116.dp, onMove: (Float, Float) -> Unit) {
    val knob = remember { mutableStateOf(Offset.Zero) }
    Box(Modifier.size(diameter).pointerInput(Unit) {
        // Radius and centre are computed once, when the handler starts, from the laid-out width.
        // The stick is square, so width equals height.
        val radius = size.width / 2f
        val center = Offset(radius, radius)
        var activeId: PointerId? = null
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                // Follows the pointer that started the drag. When its release arrives, that change
                // is found with pressed false, which resets the stick. After that, any pressed
                // pointer can take over.
                val change = event.changes.firstOrNull { it.id == activeId }
                    ?: event.changes.firstOrNull { it.pressed }
                if (change == null || !change.pressed) {
                    // The activeId guard makes the reset and the (0, 0) report happen once per
                    // release, not on every idle event.
                    if (activeId != null) {
                        activeId = null
                        knob.value = Offset.Zero
                        onMove(0f, 0f)
                    }
                } else {
                    activeId = change.id
                    // Keep the knob inside the stick's circle
                    var delta = change.position - center
                    val distance = delta.getDistance()
                    // Clamps to the rim while keeping direction. With radius 100, a touch at (260,
                    // 100) gives delta (160, 0) and distance 160. Scaling by 100/160 gives (100,
                    // 0), so onMove reports (1, 0).
                    if (distance > radius) delta = delta * (radius / distance)
                    knob.value = delta
                    onMove(delta.x / radius, delta.y / radius)
                    // Consumed so that the drag does not also reach gestures behind the stick.
                    change.consume()
                }
            }
        }
    }) {
        Canvas(Modifier.fillMaxSize()) {
            // The knob has 0.42 of the base radius and is offset by the clamped delta. At full
            // tilt it therefore sticks out past the rim by that much.
            val r = size.minDimension / 2f
            drawCircle(color = Color(0x44222A3A), radius = r)
            drawCircle(color = Color(0x44FFFFFF), radius = r, style = Stroke(width = 2f))
            drawCircle(color = Color(0x99AABBDD), radius = r * 0.42f, center = center + knob.value)
        }
    }
}

@Composable
private fun DPad(onPress: (Int, Boolean) -> Unit) {
    // Each direction is its own button with its own bit, so two fingers can hold a diagonal such
    // as up plus right.
    Box(Modifier.size(124.dp), contentAlignment = Alignment.Center) {
        Box(Modifier.align(Alignment.TopCenter)) { GamepadButton("▲", 42.dp, 42.dp) { onPress(NativeBridge.BTN_UP, it) } }
        Box(Modifier.align(Alignment.BottomCenter)) { GamepadButton("▼", 42.dp, 42.dp) { onPress(NativeBridge.BTN_DOWN, it) } }
        Box(Modifier.align(Alignment.CenterStart)) { GamepadButton("◀", 42.dp, 42.dp) { onPress(NativeBridge.BTN_LEFT, it) } }
        Box(Modifier.align(Alignment.CenterEnd)) { GamepadButton("▶", 42.dp, 42.dp) { onPress(NativeBridge.BTN_RIGHT, it) } }
    }
}

@Composable
private fun FaceButtons(onPress: (Int, Boolean) -> Unit) {
    // Same cross layout as the D-pad. Each symbol gets its own idle colour, and all turn cyan
    // while pressed.
    Box(Modifier.size(124.dp), contentAlignment = Alignment.Center) {
        Box(Modifier.align(Alignment.TopCenter)) { GamepadButton("△", 44.dp, 44.dp, color = Color(0xFF00FF7F)) { onPress(NativeBridge.BTN_TRIANGLE, it) } }
        Box(Modifier.align(Alignment.BottomCenter)) { GamepadButton("✕", 44.dp, 44.dp, color = Color(0xFF4169E1)) { onPress(NativeBridge.BTN_CROSS, it) } }
        Box(Modifier.align(Alignment.CenterStart)) { GamepadButton("□", 44.dp, 44.dp, color = Color(0xFFFF69B4)) { onPress(NativeBridge.BTN_SQUARE, it) } }
        Box(Modifier.align(Alignment.CenterEnd)) { GamepadButton("○", 44.dp, 44.dp, color = Color(0xFFFF4400)) { onPress(NativeBridge.BTN_CIRCLE, it) } }
    }
}

@Composable
fun GamepadButton(
    label: String,
    width: Dp,
    height: Dp,
    color: Color = Color.White,
    fontSize: Int = 16,
    onPressChanged: (Boolean) -> Unit
) {
    // isPressed drives the colours. onChange is wrapped with rememberUpdatedState because the
    // pointer loop starts once under the Unit key. Through the wrapper, the loop always calls the
    // latest callback rather than the one from first composition.
    val isPressed = remember { mutableStateOf(false) }
    val onChange = rememberUpdatedState(onPressChanged)
    // Release the button if it leaves composition while held
    DisposableEffect(Unit) { GamepadButtonDisposeResult(isPressed, onChange) }
    Box(
        modifier = Modifier
            .size(width, height)
            .clip(CircleShape)
            .background(if (isPressed.value) Color(0x994466AA) else Color(0x66222A3A))
            .border(1.dp, if (isPressed.value) Color(0xFF00E5FF) else Color(0x44FFFFFF), CircleShape)
            .pointerInput(Unit) {
                // Consumes every change, so a press on a button does not also reach gestures
                // behind it.
                awaitPointerEventScope { gamepadButtonPointerLoop(isPressed, onChange) }
            },
        contentAlignment = Alignment.Center
    ) {
        // The label switches to the same cyan as the border while pressed. Otherwise it uses the
        // colour passed in.
        Text(
            label,
            color = if (isPressed.value) Color(0xFF00E5FF) else color,
            fontSize = fontSize.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
