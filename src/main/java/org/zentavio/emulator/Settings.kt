package org.zentavio.emulator

import android.content.Context
import android.os.Environment
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.Locale

/**
 * Settings backed by SharedPreferences, mirrored into Compose state so the UI
 * recomposes when they change.
 */
class Settings(context: Context) {
  private val prefs = context.getSharedPreferences("zentavio", Context.MODE_PRIVATE)

  /**
   * A missing key makes !! throw, and an unknown stored name makes valueOf throw. runCatching
   * turns both into the default, so a renamed constant falls back instead of crashing.
   */
  var overlayMode by mutableStateOf(
    runCatching { OverlayMode.valueOf(prefs.getString("overlay_mode", null)!!) }
      .getOrDefault(OverlayMode.Compact),
  )
    private set

  var touchControls by mutableStateOf(
    runCatching { TouchControlsMode.valueOf(prefs.getString("touch_controls", null)!!) }
      .getOrDefault(TouchControlsMode.Auto),
  )
    private set

  var controlsOpacity by mutableFloatStateOf(prefs.getFloat("controls_opacity", 0.6f))
    private set

  var touchpadOverlay by mutableStateOf(
    runCatching { TouchControlsMode.valueOf(prefs.getString("touchpad_overlay", null)!!) }
      .getOrDefault(TouchControlsMode.Auto),
  )
    private set

  var buttonLayout by mutableStateOf(
    runCatching { ButtonLayout.valueOf(prefs.getString("button_layout", null)!!) }
      .getOrDefault(ButtonLayout.Standard),
  )
    private set

  /**
   * Library folders, stored newline-separated. Falls back to the single
   * library_path key, then to the default folder on external storage.
   */
  var libraryPaths by mutableStateOf(
    prefs.getString("library_paths", null)?.split('\n')?.filter { it.isNotBlank() }
      ?.takeIf { it.isNotEmpty() }
      ?: listOf(
        prefs.getString("library_path", null)
          ?: File(Environment.getExternalStorageDirectory(), "ZentaVio").absolutePath,
      ),
  )
    /**
     * The list is never empty on load, because stored text with only blank lines falls back. This
     * keeps libraryPath's first() from throwing. A path containing a newline would split in two on
     * the next load.
     */
    private set

  /** The primary library. */
  val libraryPath get() = libraryPaths.first()

  fun updateTouchpadOverlay(value: TouchControlsMode) {
    touchpadOverlay = value
    prefs.edit().putString("touchpad_overlay", value.name).apply()
  }

  fun updateButtonLayout(value: ButtonLayout) {
    buttonLayout = value
    prefs.edit().putString("button_layout", value.name).apply()
  }

  /** Bumped whenever a core option or driver setting changes. */
  var coreOptionsVersion by mutableIntStateOf(0)
    private set

  var updateChecks by mutableStateOf(prefs.getBoolean("update_checks", true))
    private set

  /** The release the user chose to skip. */
  var skippedRelease: String
    get() = prefs.getString("skipped_release", "") ?: ""
    set(value) {
      // This is not Compose state, so setting it persists the value but triggers no recomposition.
      prefs.edit().putString("skipped_release", value).apply()
    }

  /** The version the changelog was last shown for. */
  var lastSeenVersion: String
    get() = prefs.getString("last_seen_version", "") ?: ""
    set(value) {
      prefs.edit().putString("last_seen_version", value).apply()
    }

  /** Increments and returns the stored launch count. */
  fun countLaunch(): Int {
    // apply() updates the in-memory map at once, so the next call reads n even before the disk
    // write finishes. The first launch returns 1.
    val n = prefs.getInt("launch_count", 0) + 1
    prefs.edit().putInt("launch_count", n).apply()
    return n
  }

  fun addLibraryPath(value: String) {
    // Duplicates are ignored, so a folder added here appears only once.
    if (value in libraryPaths) return
    storeLibraryPaths(libraryPaths + value)
  }

  /** The last remaining library can't be removed. */
  fun removeLibraryPath(value: String) {
    // At least one entry is always kept. List minus removes only the first match, and an absent
    // value rewrites the list unchanged.
    if (libraryPaths.size <= 1) return
    storeLibraryPaths(libraryPaths - value)
  }

  private fun storeLibraryPaths(values: List<String>) {
    libraryPaths = values
    prefs.edit().putString("library_paths", values.joinToString("\n")).apply()
  }

  /** Global value of a core option. */
  fun coreOption(option: CoreOption): Long =
    prefs.getLong("opt_${option.name}", option.default)

  fun updateCoreOption(option: CoreOption, value: Long) {
    prefs.edit().putLong("opt_${option.name}", value).apply()
    // Core options are read from prefs rather than held as Compose state, so this bump is what
    // makes the change observable to Compose.
    coreOptionsVersion++
  }

  /** Per-game override: null when not set. */
  fun gameOption(titleId: String, option: CoreOption): Long? =
    "game_${titleId}_${option.name}"
      .takeIf { prefs.contains(it) }?.let { prefs.getLong(it, option.default) }

  fun updateGameOption(titleId: String, option: CoreOption, value: Long?) {
    val key = "game_${titleId}_${option.name}"
    // A null value removes the override, so effectiveOption falls back to the UE or global value.
    prefs.edit().apply { if (value == null) remove(key) else putLong(key, value) }.apply()
    coreOptionsVersion++
  }

  /** Global GPU driver id; empty when none is chosen. */
  fun gpuDriver(): String = prefs.getString("gpu_driver", "") ?: ""

  fun updateGpuDriver(id: String) {
    prefs.edit().putString("gpu_driver", id).apply()
    coreOptionsVersion++
  }

  /** Per-game GPU driver: null when not set. */
  fun gameGpuDriver(titleId: String): String? =
    prefs.getString("game_${titleId}_gpu_driver", null)

  fun updateGameGpuDriver(titleId: String, id: String?) {
    val key = "game_${titleId}_gpu_driver"
    // Null removes the override, and effectiveGpuDriver then returns the global driver.
    prefs.edit().apply { if (id == null) remove(key) else putString(key, id) }.apply()
    coreOptionsVersion++
  }

  /** The game's driver, else the global one. */
  fun effectiveGpuDriver(titleId: String): String = gameGpuDriver(titleId) ?: gpuDriver()

  /** Resolution scale used for Unreal Engine titles. */
  fun ueResolution(): Long = prefs.getLong("ue_resolution", 250L)

  /**
   * The UE value applies only to ResolutionScale. It is used only when effectiveOption is called
   * with unreal = true and no per-game override exists.
   */
  fun updateUeResolution(value: Long) {
    prefs.edit().putLong("ue_resolution", value).apply()
    coreOptionsVersion++
  }

  /** What applies to a title: per-game override, then the UE resolution for UE titles, then the global value. */
  fun effectiveOption(titleId: String, option: CoreOption, unreal: Boolean = false): Long =
    gameOption(titleId, option)
      ?: if (unreal && option == CoreOption.ResolutionScale) ueResolution() else coreOption(option)

  fun updateUpdateChecks(value: Boolean) {
    updateChecks = value
    prefs.edit().putBoolean("update_checks", value).apply()
  }

  /**
   * The state changes immediately, while apply() writes to disk in the background.
   */
  fun updateOverlayMode(value: OverlayMode) {
    overlayMode = value
    prefs.edit().putString("overlay_mode", value.name).apply()
  }

  fun updateTouchControls(value: TouchControlsMode) {
    touchControls = value
    prefs.edit().putString("touch_controls", value.name).apply()
  }

  fun updateControlsOpacity(value: Float) {
    controlsOpacity = value
    prefs.edit().putFloat("controls_opacity", value).apply()
  }
}

/** Console-language value that follows the device language. */
const val AUTO_LANGUAGE: Long = -1

/**
 * Map the Android device locale to a console-language value.
 */
fun deviceConsoleLanguage(): Long {
  // Resolved on each call, so a locale change takes effect the next time this runs.
  val locale = Locale.getDefault()
  // Unmatched languages fall back to 1, the same value as plain English; "in" sits beside "id"
  // because older Java runtimes report Indonesian as "in".
  return when (locale.language) {
    "ja" -> 0L
    "en" ->
      if (locale.country in setOf("GB", "IE", "AU", "NZ", "ZA", "IN")) 18L else 1L
    "fr" -> if (locale.country == "CA") 22L else 2L
    "es" -> if (locale.country == "ES" || locale.country.isEmpty()) 3L else 20L
    "de" -> 4L
    "it" -> 5L
    "nl" -> 6L
    "pt" -> if (locale.country == "BR") 17L else 7L
    "ru" -> 8L
    "ko" -> 9L
    "zh" ->
      if (locale.script == "Hant" || locale.country in setOf("TW", "HK", "MO")) {
        // Traditional script, or a TW, HK or MO region, selects 10.
        10L
      } else {
        // Bare "zh" and every other region land here.
        11L
      }
    "fi" -> 12L
    "sv" -> 13L
    "da" -> 14L
    "no", "nb", "nn" -> 15L
    "pl" -> 16L
    "tr" -> 19L
    "ar" -> 21L
    "cs" -> 23L
    "el" -> 25L
    "hu" -> 24L
    "ro" -> 26L
    "th" -> 27L
    "vi" -> 28L
    "id", "in" -> 29L
    else -> 1L
  }
}
