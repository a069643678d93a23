/*
 * Shows a full-screen, two-column browser for downloading and installing GPU drivers. The left
 * column lists catalog sources, and the right column shows the packages of the focused source.
 * Each source's package list is fetched lazily and cached in `results`. Choosing a package
 * downloads it with live progress, records it as the GPU driver in settings, and shows the
 * outcome. D-pad keys go through `onKey` and clicks go through `clickable`, and both change the
 * same selection state. While `installing` is non-null, key input is locked.
 */
package org.zentavio.emulator.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import org.zentavio.emulator.DriverCatalog
import org.zentavio.emulator.DriverPackage
import org.zentavio.emulator.R
import org.zentavio.emulator.Settings
import org.zentavio.emulator.ui.NavKey
import org.zentavio.emulator.ui.OnNavKey
import org.zentavio.emulator.ui.theme.Capy

/**
 * Formats a package's publish date after it has been moved into the device's default time zone.
 */
private val DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

/** Lists the driver packages of each catalog source and installs one on click or Confirm.
 *  Two columns (sources | packages), both d-pad driven. */
@Composable
fun DriverDownloadScreen(settings: Settings, onClose: () -> Unit) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()

  // Computed once for this screen. The positions in this list are the keys of `results`, so the
  // order must stay stable.
  val sources = remember { DriverCatalog.sources() }
  // sourceIdx → loaded list of packages (or failure).
  val results = remember { mutableStateMapOf<Int, Result<List<DriverPackage>>>() }
  var selectedSource by remember { mutableIntStateOf(0) }
  var inPackages by remember { mutableStateOf(false) }
  var selectedPackage by remember { mutableIntStateOf(0) }
  // Non-null only while a download or install is running. It gates `install` and `onKey`, and it
  // shows the progress block.
  var installing by remember { mutableStateOf<DriverPackage?>(null) }
  var progress by remember { mutableFloatStateOf(0f) }
  var message by remember { mutableStateOf<String?>(null) }
  val listState = rememberLazyListState()

  // Lazy-load the package list for the focused source the first time it's seen.
  LaunchedEffect(selectedSource) {
    // Fetches each source index at most once while the screen is composed. A failed `Result` is
    // cached as well, so it is not fetched again. The empty check stops index 0 from being read
    // when there are no sources.
    if (selectedSource !in results && sources.isNotEmpty()) {
      results[selectedSource] = DriverCatalog.packages(sources[selectedSource])
    }
  }

  // This is null until the effect stores a result, which is the loading state.
  val loaded = results[selectedSource]
  // Holds an empty list while loading and after a failure, so the checks further down use `loaded`
  // to tell those cases apart.
  val packages = loaded?.getOrNull() ?: emptyList()

  // Keeps the focused package visible, but only while the packages column has focus.
  LaunchedEffect(selectedPackage, inPackages) {
    if (inPackages && packages.isNotEmpty()) {
      listState.animateScrollToItem(selectedPackage)
    }
  }

  /** Installs [pkg] through the catalog, selects it as the GPU driver and shows the outcome as the status message. */
  fun install(pkg: DriverPackage) {
    // A second request is ignored until the first one finishes.
    if (installing != null) return  // Another install is in flight.
    // Clears the old status and progress before the new download starts.
    installing = pkg; progress = 0f; message = null
    scope.launch {
      // The callback writes progress into state, which recomposes the progress bar as it changes.
      val r = DriverCatalog.install(context, pkg) { progress = it }
      // On success, the installed driver's id goes into settings and its label goes into the
      // message. On failure, the exception message is used, or an empty string if there is none.
      message = r.fold(
        onSuccess = { settings.updateGpuDriver(it.id); context.getString(R.string.gpu_driver_installed, it.label) },
        onFailure = { context.getString(R.string.gpu_driver_import_failed, it.message ?: "") },
      )
      // Cleared only after the message is set, which unlocks key input again.
      installing = null
    }
  }

  val onKey: (NavKey) -> Unit = { key ->
    if (installing == null) {  // Lock input while an install is in flight.
      when {
        !inPackages -> when (key) {  // === Sources column ===
          NavKey.Up -> {
            // Wraps around the list. For example, with 3 sources, Up from 0 gives (-1).mod(3) = 2.
            // With no sources the divisor becomes 1, so the index stays 0. The package index is
            // reset because the list is about to change.
            selectedSource = (selectedSource - 1).mod(sources.size.coerceAtLeast(1))
            selectedPackage = 0
          }
          NavKey.Down -> {
            selectedSource = (selectedSource + 1).mod(sources.size.coerceAtLeast(1))
            selectedPackage = 0
          }
          // Focus moves to packages only when a list has loaded and is not empty.
          NavKey.Right, NavKey.Confirm -> if (packages.isNotEmpty()) inPackages = true
          NavKey.Back, NavKey.Menu -> onClose()
          else -> {}
        }

        else -> when (key) {  // === Packages column ===
          // Wraps the same way. For example, with 5 packages, Down from 4 gives 0.
          NavKey.Up -> selectedPackage = (selectedPackage - 1).mod(packages.size.coerceAtLeast(1))
          NavKey.Down -> selectedPackage = (selectedPackage + 1).mod(packages.size.coerceAtLeast(1))
          // `getOrNull` skips the install if the index is past the end of the list.
          NavKey.Confirm -> packages.getOrNull(selectedPackage)?.let {
            install(it)
          }
          NavKey.Back, NavKey.Left -> inPackages = false
          NavKey.Menu -> onClose()
          else -> {}
        }
      }
    }
  }
  // Sends every navigation key to the handler above.
  OnNavKey { onKey(it) }

  Row(Modifier.fillMaxSize().background(Capy.background)) {
    // === Left column: source list ===
    Column(
      modifier = Modifier.width(300.dp).fillMaxHeight().background(Capy.surface).padding(vertical = 22.dp),
      verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
      ScreenHeader(stringResource(R.string.driver_download_title), onClose)

      sources.forEachIndexed { i, src ->
        val focused = (i == selectedSource)
        // Clicking a source selects it, resets the package index and returns focus to the sources
        // column.
        Text(
          text = src.name,
          style = MaterialTheme.typography.titleSmall,
          color = if (focused) Capy.textPrimary else Capy.textSecondary,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
          modifier = Modifier
            .fillMaxWidth()
            .background(if (focused) Capy.surfaceHigh else Color.Transparent)
            .clickable { selectedSource = i; selectedPackage = 0; inPackages = false }
            .padding(horizontal = 24.dp, vertical = 11.dp),
        )
      }
    }

    // === Right side: packages of the focused source ===
    Column(
      modifier = Modifier.weight(1f).fillMaxHeight().padding(horizontal = 28.dp, vertical = 22.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // Repository of the focused source (muted).
      Text(
        text = sources.getOrNull(selectedSource)?.repo ?: "",
        color = Capy.textMuted,
        style = MaterialTheme.typography.bodySmall,
      )
      Spacer(Modifier.height(10.dp))

      // Install progress, only while something is in flight.
      val dl = installing
      // A local copy lets `dl` be smart-cast to non-null for the title.
      if (dl != null) {
        Text(
          stringResource(R.string.driver_downloading, dl.title),
          style = MaterialTheme.typography.bodyMedium,
        )
        LinearProgressIndicator(
          progress = { progress },
          modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
          color = Capy.accent,
        )
      }

      // Status line (import success/failure).
      message?.let { msg ->
        Text(msg, style = MaterialTheme.typography.bodyMedium, color = Capy.textPrimary,
          modifier = Modifier.padding(bottom = 8.dp))
      }

      // No-source guide.
      if (sources.isEmpty()) {
        Text(stringResource(R.string.driver_none_for_gpu), color = Capy.textSecondary)
        // Returning early from the Column skips the package list and the messages below it.
        return@Column
      }
      // No entry yet means the lazy-load effect has not stored a result for this source.
      results[selectedSource] ?: run {
        Text(stringResource(R.string.driver_loading), color = Capy.textSecondary)
        return@Column
      }

      // A failed fetch shows an error instead of the empty-list text.
      if (loaded?.isFailure == true) {
        Text(stringResource(R.string.driver_list_failed), color = Capy.bad)
        return@Column
      }
      if (packages.isEmpty()) {
        Text(stringResource(R.string.driver_no_packages), color = Capy.textSecondary)
        return@Column
      }

      LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        itemsIndexed(packages) { i, p ->
          val focused = inPackages && (i == selectedPackage)
          // The highlight appears only while the packages column has focus, so the stored index is
          // not drawn as focused from the sources column.
          Column(
            modifier = Modifier
              .fillMaxWidth()
              .background(
                if (focused) Capy.accentSoft else Capy.surface,
                RoundedCornerShape(10.dp),
              )
              .clickable {
                // A click updates the selection even while an install is running. In that case
                // `install` returns without starting anything.
                selectedPackage = i
                inPackages = true
                install(p)
              }
              .padding(horizontal = 16.dp, vertical = 10.dp),
          ) {
            // Pre-release packages get a marker added to the title.
            val titleText = p.title + if (p.prerelease) " · pre-release" else ""
            Text(titleText, style = MaterialTheme.typography.titleSmall, color = Capy.textPrimary,
              overflow = TextOverflow.Ellipsis, maxLines = 1)
            // Null entries are dropped. Size is shown only when it is positive, divided by
            // 1048576. For example, 5242880 bytes becomes "5.0 MB".
            val parts = listOf(
              p.assetName,
              p.published?.atZone(ZoneId.systemDefault())?.format(DATE),
              p.size.takeIf { it > 0 }?.let { "%.1f MB".format(it / 1048576.0) },
            ).filterNotNull()
            // The details that remain are joined with a middle dot on one line, and any overflow
            // is cut off with an ellipsis.
            Text(parts.joinToString(" · "), style = MaterialTheme.typography.bodySmall,
              color = Capy.textSecondary, overflow = TextOverflow.Ellipsis, maxLines = 1)
          }
        }
      }
    }
  }
}
