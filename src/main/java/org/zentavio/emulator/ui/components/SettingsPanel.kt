/*
 * Draws a side panel of app settings that works with both touch and navigation keys, and lists
 * version and device details at the bottom. SettingsPanel holds one focused row index that key
 * handling and the touch callbacks both write. Up and Down wrap that index over three or four
 * rows. Left, Right and Confirm go through adjust, which writes new values back through the
 * Settings update methods. SettingRow draws each row and highlights the focused one. Enum rows use
 * Segmented and opacity uses a Slider. Touch edits also move focus to the touched row, so the next
 * key press acts on that row.
 */
package org.zentavio.emulator.ui.components

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.zentavio.emulator.OverlayMode
import org.zentavio.emulator.R
import org.zentavio.emulator.Settings
import org.zentavio.emulator.TouchControlsMode
import org.zentavio.emulator.ui.NavKey
import org.zentavio.emulator.ui.OnNavKey
import org.zentavio.emulator.ui.theme.Capy

/** Settings panel whose rows can be focused and changed with nav keys. */
@Composable
fun SettingsPanel(
    settings: Settings,
    versionText: String,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    /** Non-null: shows the "Folders" row with add/remove. */
    onPickLibrary: (() -> Unit)? = null,
) {
    // Focused row index, from 0 to rows - 1; index 3 is the folders row, which exists only when
    // onPickLibrary is non-null.
    var focused by remember { mutableIntStateOf(0) }
    val rows = if (onPickLibrary != null) 4 else 3

    OnNavKey { key ->
        when (key) {
            // Adding rows before the modulo keeps the result non-negative: with 4 rows, moving up
            // from 0 gives (0 - 1 + 4) % 4 = 3, the last row.
            NavKey.Up -> focused = (focused - 1 + rows) % rows
            NavKey.Down -> focused = (focused + 1) % rows
            NavKey.Left -> adjust(settings, focused, -1)
            NavKey.Right -> adjust(settings, focused, 1)
            // On the folders row, Confirm opens the picker; on any other row it steps the value
            // forward, the same as Right.
            NavKey.Confirm ->
                if (focused == 3) onPickLibrary?.invoke() else adjust(settings, focused, 1)
            // Any of these three keys closes the panel through the same callback as the close
            // label.
            NavKey.Back, NavKey.Menu, NavKey.Secondary -> onClose()
            else -> Unit
        }
    }

    val scroll = rememberScrollState()
    // The width is fixed at 340dp. Padding comes after verticalScroll, so the padding scrolls
    // along with the content instead of staying fixed around it.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .width(340.dp)
            .background(Capy.surface)
            .verticalScroll(scroll)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.settings),
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f),
            )
            Text(
                stringResource(R.string.close_b),
                style = MaterialTheme.typography.labelLarge,
                color = Capy.textSecondary,
                modifier = Modifier.clickable(onClick = onClose).padding(6.dp),
            )
        }

        SettingRow(
            title = stringResource(R.string.perf_overlay),
            description = stringResource(R.string.perf_overlay_desc),
            selected = focused == 0,
        ) {
            // Options follow enum declaration order, so the segment index and the entries index
            // are the same. Tapping a segment also sets focus to 0, so Left and Right then cycle
            // from the tapped mode.
            Segmented(
                options = OverlayMode.entries.map { stringResource(it.labelRes) },
                selectedIndex = OverlayMode.entries.indexOf(settings.overlayMode),
                onSelect = {
                    focused = 0
                    settings.updateOverlayMode(OverlayMode.entries[it])
                },
            )
        }

        SettingRow(
            title = stringResource(R.string.touch_controls),
            description = stringResource(R.string.touch_controls_desc),
            selected = focused == 1,
        ) {
            // Same pattern as the overlay row, with the focus index set to 1.
            Segmented(
                options = TouchControlsMode.entries.map { stringResource(it.labelRes) },
                selectedIndex = TouchControlsMode.entries.indexOf(settings.touchControls),
                onSelect = {
                    focused = 1
                    settings.updateTouchControls(TouchControlsMode.entries[it])
                },
            )
        }

        // The description shows opacity as a whole percentage, for example 0.35 formats as "35%".
        SettingRow(
            title = stringResource(R.string.controls_opacity),
            description = "%.0f%%".format(settings.controlsOpacity * 100),
            selected = focused == 2,
        ) {
            // The slider range 0.1 to 1 is the same as the clamp in adjust, so key steps and
            // dragging stay within the same limits.
            Slider(
                value = settings.controlsOpacity,
                onValueChange = {
                    focused = 2
                    settings.updateControlsOpacity(it)
                },
                valueRange = 0.1f..1f,
                colors = SliderDefaults.colors(
                    thumbColor = Capy.accent,
                    activeTrackColor = Capy.accent,
                ),
            )
        }

        if (onPickLibrary != null) {
            SettingRow(
                title = stringResource(R.string.category_folders),
                description = stringResource(R.string.folder_add_desc),
                selected = focused == 3,
            ) {
                // Each stored path gets its own line.
                settings.libraryPaths.forEach { path ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            path,
                            style = MaterialTheme.typography.bodySmall,
                            color = Capy.textPrimary,
                            modifier = Modifier.weight(1f),
                        )
                        // The remove mark appears only when more than one path exists, so the list
                        // cannot be emptied from this panel.
                        if (settings.libraryPaths.size > 1) {
                            Text(
                                "✕",
                                style = MaterialTheme.typography.labelLarge,
                                color = Capy.bad,
                                modifier = Modifier
                                    .clickable { settings.removeLibraryPath(path) }
                                    .padding(horizontal = 8.dp, vertical = 4.dp),
                            )
                        }
                    }
                }
                // This full-width accent button does the same thing as Confirm on the focused
                // folders row.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Capy.accent, RoundedCornerShape(8.dp))
                        .clickable {
                            focused = 3
                            onPickLibrary()
                        }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        stringResource(R.string.folder_add_a),
                        style = MaterialTheme.typography.labelLarge,
                        color = Color.White,
                    )
                }
            }
        }

        Spacer(Modifier.height(4.dp))
        Text(versionText, style = MaterialTheme.typography.bodySmall, color = Capy.textMuted)
        Text(
            "${Build.MANUFACTURER} ${Build.MODEL} · ${Build.SOC_MODEL} · Android ${Build.VERSION.RELEASE}",
            style = MaterialTheme.typography.bodySmall,
            color = Capy.textMuted,
        )
    }
}

/**
 * Returns the element delta steps away from current, wrapping at both ends. Kotlin's mod with a
 * positive divisor never returns a negative number: with 3 options, current at index 0 and delta
 * -1 gives (-1).mod(3) = 2. If current is not in options, indexOf gives -1, so delta 1 lands on
 * the first option.
 */
private fun <T> cycle(options: Array<T>, current: T, delta: Int): T {
    val i = (options.indexOf(current) + delta).mod(options.size)
    return options[i]
}

/**
 * Rows 0 and 1 cycle through their enum entries. Row 2 moves opacity by 0.1 per step and clamps
 * it, so 0.95 + 0.1 becomes 1.0 and 0.1 - 0.1 becomes 0.1. Row 3 and any other index change
 * nothing.
 */
private fun adjust(settings: Settings, row: Int, delta: Int) = when (row) {
    0 -> settings.updateOverlayMode(cycle(OverlayMode.entries.toTypedArray(), settings.overlayMode, delta))
    1 -> settings.updateTouchControls(cycle(TouchControlsMode.entries.toTypedArray(), settings.touchControls, delta))
    2 -> settings.updateControlsOpacity((settings.controlsOpacity + delta * 0.1f).coerceIn(0.1f, 1f))
    else -> Unit
}

@Composable
private fun SettingRow(
    title: String,
    description: String,
    selected: Boolean,
    content: @Composable () -> Unit,
) {
    // A selected row gets a raised background and a 60%-alpha accent border. An unselected row
    // keeps a transparent border of the same width, so moving focus does not shift the layout.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (selected) Capy.surfaceHigh else Color.Transparent,
                RoundedCornerShape(10.dp),
            )
            .border(
                1.dp,
                if (selected) Capy.accent.copy(alpha = 0.6f)
                else Color.Transparent,
                RoundedCornerShape(10.dp),
            )
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(description, style = MaterialTheme.typography.bodySmall, color = Capy.textSecondary)
        // Caller content goes below the title and description, spaced 8dp apart.
        content()
    }
}

@Composable
private fun Segmented(
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
) {
    // Cells share the width equally through weight(1f).
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Capy.background, RoundedCornerShape(8.dp))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Only the cell matching selectedIndex gets the accent fill and white text; an index of -1
        // highlights no cell.
        options.forEachIndexed { i, label ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .background(
                        if (i == selectedIndex) Capy.accent
                        else Color.Transparent,
                        RoundedCornerShape(6.dp),
                    )
                    .clickable { onSelect(i) }
                    .padding(vertical = 7.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    style = MaterialTheme.typography.labelLarge,
                    color = if (i == selectedIndex) Color.White
                    else Capy.textSecondary,
                )
            }
        }
    }
}
