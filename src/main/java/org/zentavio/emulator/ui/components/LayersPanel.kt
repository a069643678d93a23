/*
 * Shows a side panel that lists the shader passes reported by the native renderer and lets the
 * user switch each one off or back on. readPasses decodes the flat native array into RenderPass
 * values. refresh merges each scan into the snapshot list that LayersPanel polls every 500 ms.
 * toggle sends a skip change to the native side first and then mirrors it in that same list. Rows
 * are only ever appended and never removed, so a row keeps its index for the life of the panel,
 * and PassRow draws one row from its size, draw count, target count and skip state.
 */
package org.zentavio.emulator.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.zentavio.emulator.NativeBridge
import org.zentavio.emulator.R
import org.zentavio.emulator.ui.NavKey
import org.zentavio.emulator.ui.OnNavKey
import org.zentavio.emulator.ui.screens.HintBar
import org.zentavio.emulator.ui.theme.Capy

/** One traced shader pass as reported by the native layer. */
data class RenderPass(
    val shader: Long,
    val width: Int,
    val height: Int,
    val draws: Int,
    val targets: Int,
    val skipped: Boolean,
    val seen: Boolean,
)

/**
 * Records are decoded five values at a time, and the loop condition i + 4 < flat.size stops before
 * any trailing group shorter than five. An array of 12 values gives two passes and drops the last
 * two, and an empty array gives an empty list.
 */
private fun readPasses(): List<RenderPass> {
    // The native call returns a flat stride-5 layout: shader, packed size,
    // draw count, target count, skipped flag.
    val flat = NativeBridge.nativeGetPasses()

    /**
     * Capacity is the number of whole records, rounded down.
     */
    val out = ArrayList<RenderPass>(flat.size / 5)


    var i = 0
    while (i + 4 < flat.size) {
        // Width sits in the high 32 bits and height in the low 32, so (1280 shl 32) or 720 decodes
        // to width 1280 and height 720.
        val sizes = flat[i + 1]
        // The draw count also sets seen: a zero count marks the pass as not drawn in this scan.
        val counts = flat[i + 2]
        out +=
            RenderPass(
                shader = flat[i],
                width = (sizes ushr 32).toInt(),
                height = (sizes and 0xFFFFFFFFL).toInt(),
                draws = counts.toInt(),
                targets = flat[i + 3].toInt(),
                skipped = flat[i + 4] != 0L,
                seen = counts != 0L,
            )
        i += 5
    }
    return out
}

/**
 * In-game render-layer debugger.
 *
 * Lists the shader passes (render layers) the game has rendered; each can be
 * toggled off to see what it covers, or all of them re-enabled at once.
 */
@Composable
fun LayersPanel(
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This list is shared by the poller, the key handler and row clicks, and each of them replaces
    // elements in place so only the changed rows recompose.
    val passes = remember { mutableStateListOf<RenderPass>() }
    // Index of the highlighted row in passes, set both by Up/Down and by clicking a row.
    var focused by remember { mutableIntStateOf(0) }
    val listState = rememberLazyListState()

    // Poll the live pass list every 500 ms.
    LaunchedEffect(Unit) {
        // The loop ends only when the effect's coroutine is cancelled as the panel leaves
        // composition.
        while (isActive) {
            refresh(passes)
            delay(500)
        }
    }
    // Keep the focused layer on-screen, with a few rows above it.
    LaunchedEffect(focused) {
        // Scrolls so the focused row sits up to three rows below the top. Focused 5 scrolls to
        // item 2, while focused 0 to 3 all clamp to item 0.
        if (passes.isNotEmpty()) listState.animateScrollToItem((focused - 3).coerceAtLeast(0))
    }

    OnNavKey { key ->
        when (key) {
            // Wraps around with mod, so Up from row 0 in a list of 4 lands on row 3. With no
            // passes the key is ignored, so mod is never taken by zero.
            NavKey.Up -> if (passes.isNotEmpty()) focused = (focused - 1).mod(passes.size)
            NavKey.Down -> if (passes.isNotEmpty()) focused = (focused + 1).mod(passes.size)
            // Any of these keys flips the focused pass, and toggle returns without effect if no
            // row has that index.
            NavKey.Confirm, NavKey.Left, NavKey.Right -> toggle(passes, focused)
            // Bring every render layer back on.
            NavKey.Secondary -> {
                // The native skip set is cleared first, then every local row is rewritten so all
                // badges read ON without waiting for the next poll.
                NativeBridge.nativeClearSkippedPasses()
                for (i in passes.indices) passes[i] = passes[i].copy(skipped = false)
            }
            NavKey.Back, NavKey.Menu -> onClose()
            else -> {}
        }
    }

    Column(
        modifier =
            modifier
                .fillMaxHeight()
                .width(330.dp)
                .background(Capy.surface.copy(alpha = 0.92f))
                .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.layers),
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
        Text(
            stringResource(R.string.layers_desc),
            color = Capy.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )

        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            state = listState,
        ) {
            // Rows are keyed by shader, which stays unique because refresh appends a shader only
            // when it is not already listed. A click moves focus to the row before flipping it.
            itemsIndexed(passes, key = { _, p -> p.shader }) { row, pass ->
                PassRow(
                    index = row,
                    pass = pass,
                    selected = row == focused,
                    onClick = {
                        focused = row
                        toggle(passes, row)
                    },
                )
            }
        }

        HintBar(
            listOf(
                "Ⓐ" to stringResource(R.string.hint_toggle),
                "Ⓨ" to stringResource(R.string.hint_enable_all),
                "Ⓑ" to stringResource(R.string.close),
            ),
        )
    }
}

/** Update the listed passes in place from a fresh scan, so existing rows keep
 *  their order. Passes missing from the scan get their draw count reset and are
 *  marked unseen; passes new to the scan are appended. */
private fun refresh(passes: SnapshotStateList<RenderPass>) {
    val fresh = readPasses()
    // associateBy keeps the last entry for a repeated shader, so a scan with duplicates adds one
    // pass per shader, in the order each shader first appears.
    val freshByShader = fresh.associateBy { it.shader }

    for (i in passes.indices) {
        // A fresh entry replaces the whole row, including its skipped flag, so after each poll the
        // native state overrides the local one.
        passes[i] = freshByShader[passes[i].shader] ?: passes[i].copy(draws = 0, seen = false)
    }
    // Append layers not yet in the list.
    for (pass in freshByShader.values) {
        // New shaders are appended after all existing rows, which keeps the indices of earlier
        // rows and of focused stable.
        if (passes.none { it.shader == pass.shader }) passes += pass
    }
}

/** Flip a layer's skip state natively and in the in-memory list. */
private fun toggle(
    passes: SnapshotStateList<RenderPass>,
    index: Int,
) {
    // An index past the end, for example a stale focus on an empty list, makes this a no-op.
    val pass = passes.getOrNull(index) ?: return
    // The inverted flag goes to the native side first, then the row is replaced by a copy so the
    // list reports the change and the badge updates at once.
    NativeBridge.nativeSetPassSkipped(pass.shader, !pass.skipped)
    passes[index] = pass.copy(skipped = !pass.skipped)
}

@Composable
private fun PassRow(
    index: Int,
    pass: RenderPass,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(if (selected) Capy.surfaceHigh else Color.Transparent, RoundedCornerShape(10.dp))
                .border(1.dp, if (selected) Capy.accent.copy(alpha = 0.7f) else Color.Transparent, RoundedCornerShape(10.dp))
                .clickable { onClick() }
                .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // The size suffix is left out when width is zero or negative, and height is not
            // checked.
            val size = if (pass.width > 0) "  ·  ${pass.width}×${pass.height}" else ""
            // The shader hash ends the details line so similar passes can be told apart.
            Text(
                "${stringResource(R.string.layer_pass, index + 1)}$size",
                style = MaterialTheme.typography.titleSmall,
                color = if (pass.seen) Capy.textPrimary else Capy.textMuted,
            )
            val seen =
                if (!pass.seen) {
                    stringResource(R.string.layer_not_drawn)
                } else {
                    stringResource(R.string.layer_draws, pass.draws)
                }
            val targets = stringResource(R.string.layer_targets, pass.targets)
            val detail =
                buildString {
                    append(seen)
                    if (pass.targets > 1) append(" · $targets") // only shown for multiple targets
                    // The shader is printed as lowercase hex, so a value of 255 reads ps 0xff.
                    append(String.format(" · ps 0x%x", pass.shader))
                }
            Text(
                detail,
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                color = Capy.textSecondary,
            )
        }
        // A skipped pass shows OFF on the bad color, and any other pass shows ON on a translucent
        // good color.
        Text(
            if (pass.skipped) "OFF" else "ON",
            style = MaterialTheme.typography.labelLarge,
            color = Color.White,
            modifier =
                Modifier
                    .background(
                        if (pass.skipped) Capy.bad else Capy.good.copy(alpha = 0.55f),
                        RoundedCornerShape(50),
                    )
                    .padding(horizontal = 12.dp, vertical = 4.dp),
        )
    }
}
