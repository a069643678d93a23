package org.zentavio.emulator.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import org.zentavio.emulator.OverlayMode
import org.zentavio.emulator.telemetry.PerfSnapshot
import org.zentavio.emulator.ui.theme.Capy

/**
 * Performance overlay over the game: nothing when Off, the frame rate when Compact, and every
 * figure of [snapshot] that has a value plus a graph of [fpsHistory] when Full.
 */
@Composable
fun PerfOverlay(
    mode: OverlayMode,
    snapshot: PerfSnapshot,
    fpsHistory: List<Float>,
    modifier: Modifier = Modifier,
) {
    if (mode == OverlayMode.Off) return
    val style = MaterialTheme.typography.labelMedium.copy(fontFamily = FontFamily.Monospace)
    // Green at full speed, amber when halved, red below that.
    val fpsColor = when {
        snapshot.fps >= 50f -> Capy.good
        snapshot.fps >= 25f -> Capy.warn
        else -> Capy.bad
    }
    Column(
        modifier = modifier
            .background(Capy.scrim, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text("%.0f FPS".format(snapshot.fps), color = fpsColor, style = style)
        if (mode != OverlayMode.Full) return@Column
        for (line in fullLines(snapshot)) Text(line, color = Capy.textPrimary, style = style)
        FpsGraph(fpsHistory)
    }
}

/** One line per figure of the snapshot that has a value. */
private fun fullLines(s: PerfSnapshot): List<String> = listOfNotNull(
    "Host %.0f FPS · generated %.0f".format(s.hostFps, s.generatedFps),
    "Frame %.1f ms · max %.1f ms".format(s.frameTimeMs, s.maxFrameTimeMs),
    s.cpuPercent?.let { "CPU %.0f%%".format(it) },
    s.cpuClusterMhz.takeIf { it.isNotEmpty() }?.let { "CPU MHz " + it.joinToString(" / ") },
    s.cpuTempC?.let { "CPU %.0f °C".format(it) },
    s.gpuPercent?.let { "GPU %.0f%%".format(it) },
    s.gpuMhz?.let { "GPU $it MHz" },
    s.gpuTempC?.let { "GPU %.0f °C".format(it) },
    "App RAM ${s.appRamMb} MB",
    "RAM ${s.deviceRamUsedMb} / ${s.deviceRamTotalMb} MB",
    s.batteryTempC?.let { "Battery %.0f °C".format(it) },
    s.powerWatts?.let { "Power %.1f W".format(it) },
    "Waits %.1f/s · unmapped %.1f/s · null buffers %.1f/s"
        .format(s.syncTimeoutsPerSec, s.unmappedWaitsPerSec, s.nullBuffersPerSec),
)

/** FPS over time, scaled so 60 FPS (or the highest sample, if higher) reaches the top. */
@Composable
private fun FpsGraph(history: List<Float>) {
    Canvas(Modifier.padding(top = 4.dp).size(160.dp, 36.dp)) {
        if (history.size < 2) return@Canvas
        val top = maxOf(60f, history.max())
        val step = size.width / (history.size - 1)
        val path = Path()
        history.forEachIndexed { i, fps ->
            val point = Offset(i * step, size.height * (1f - fps / top))
            if (i == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
        }
        drawPath(path, Capy.accent, style = Stroke(width = 2f))
    }
}
