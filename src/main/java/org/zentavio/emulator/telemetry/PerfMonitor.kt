/*
 * Builds a PerfSnapshot on each call to sample(), combining frame and wait counters from
 * NativeBridge, Linux proc and sysfs files, and Android memory and battery data. Per-second rates
 * and CPU load come from differences against the previous call, so the instance keeps the last
 * stats array, timestamp and CPU tick totals between calls, and the first call yields zero rates
 * and a null CPU load. Sysfs files for CPU clocks, GPU and thermal zones are looked up once at
 * construction and only read on each sample. Native stats and file reads are wrapped in
 * runCatching, so a failing source gives null or zero.
 */
package org.zentavio.emulator.telemetry

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import java.io.File
import kotlin.math.abs
import org.zentavio.emulator.NativeBridge

internal class PerfMonitor(private val context: Context) {

  private val activityManager = context.getSystemService(ActivityManager::class.java)!!
  private val batteryManager = context.getSystemService(BatteryManager::class.java)!!
  private var lastStats: LongArray? = null
  private var lastTime = 0L
  private var lastCpuTotal = 0L
  private var lastCpuIdle = 0L
  /**
   * Page size in KiB, for example 4096 bytes gives 4, used by readAppRssMb to turn resident pages
   * into megabytes.
   */
  private val pageSizeKb = Os.sysconf(OsConstants._SC_PAGESIZE) / 1024L

  /**
   * One scaling_cur_freq file per cpufreq policy, ordered by the numeric suffix so policy10 sorts
   * after policy2; unreadable files are dropped and a missing directory gives an empty list.
   */
  private val cpuPolicies = File("/sys/devices/system/cpu/cpufreq")
    .listFiles { file -> file.name.startsWith("policy") }
    ?.sortedBy { it.name.removePrefix("policy").toIntOrNull() ?: 0 }
    ?.map { File(it, "scaling_cur_freq") }
    ?.filter { it.canRead() }
    .orEmpty()

  private val gpuBusy = readable("/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage")
  private val gpuClock =
    readable("")
      ?: readable("/sys/class/kgsl/kgsl-3d0/devfreq/cur_freq")
  private val gpuTemp =
    readable("")

  /**
   * Probes thermal zones 0 to 127 and keeps the readable temp files whose type starts with "cpu";
   * zones whose type file can't be read are skipped.
   */
  private val cpuThermalZones = (0 until 128).mapNotNull { i ->
    val zone = File("/sys/class/thermal/thermal_zone$i")
    val type = runCatching { File(zone, "type").readText().trim() }.getOrNull()
    val temp = File(zone, "temp")
    temp.takeIf { type != null && (type.startsWith("cpu") || type.startsWith("cpuss")) && it.canRead() }
  }

  fun sample(): PerfSnapshot {
    val nowNs = SystemClock.elapsedRealtimeNanos()
    val stats = runCatching { NativeBridge.nativeGetStats() }.getOrNull()
    val previous = lastStats
    val previousTime = lastTime
    // Elapsed seconds since the last call; zero on the first call, which makes rate() return 0.
    val dt = if (previousTime == 0L) 0f else (nowNs - previousTime) / 1_000_000_000f
    lastTime = nowNs
    lastStats = stats

    // Per-second rate of one counter, for example 120 new frames over 2 s gives 60; a counter that
    // went backwards counts as 0.
    fun rate(index: Int): Float =
      if (stats == null || previous == null || dt <= 0f || index >= stats.size) 0f
      else {
        val delta = (stats[index] - previous[index]).coerceAtLeast(0L)
        delta / dt
      }

    val gameFps = rate(NativeBridge.STAT_GAME_FRAMES)
    val memInfo = ActivityManager.MemoryInfo().also(activityManager::getMemoryInfo)
    val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    // The battery extra is in tenths of a degree, so 325 becomes 32.5 °C.
    val batteryTemp = batteryIntent
      ?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
      ?.takeIf { it != Int.MIN_VALUE }
      ?.let { it / 10f }

    val voltageMv = batteryIntent?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) ?: 0
    val currentUa = batteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
    // Microamps and millivolts multiplied, for example -500000 µA at 4000 mV gives 0.5 A × 4 V = 2
    // W; abs drops the sign, and Long.MIN_VALUE or zero current leaves power null.
    val powerW = if (voltageMv > 0 && currentUa != Long.MIN_VALUE && currentUa != 0L) {
      (abs(currentUa.toFloat() / 1_000_000f) * voltageMv / 1000f)
    } else null

    val hostFps = rate(NativeBridge.STAT_HOST_PRESENTS)
    // Frame time follows from the game rate, so 50 fps gives 20 ms.
    val gameFrameMs = if (gameFps > 0f) 1000f / gameFps else 0f
    val maxFrameMs = stats?.getOrNull(NativeBridge.STAT_MAX_FRAME_NS)?.let { it / 1_000_000f } ?: 0f

    return PerfSnapshot(
      fps = gameFps,
      hostFps = hostFps,
      generatedFps = rate(NativeBridge.STAT_GENERATED_FRAMES),
      frameTimeMs = gameFrameMs,
      maxFrameTimeMs = maxFrameMs,
      cpuPercent = sampleCpu(),
      cpuClusterMhz = cpuPolicies.mapNotNull { readLong(it)?.div(1000)?.toInt() },
      cpuTempC = cpuThermalZones.mapNotNull { readLong(it) }.maxOrNull()?.let(::milliToC),
      gpuPercent = readLong(gpuBusy)?.toFloat(),
      gpuMhz = readLong(gpuClock)?.div(1_000_000L)?.toInt(),
      gpuTempC = readLong(gpuTemp)?.let(::milliToC),
      appRamMb = readAppRssMb(),
      deviceRamUsedMb = ((memInfo.totalMem - memInfo.availMem) / 1048576L).toInt(),
      deviceRamTotalMb = (memInfo.totalMem / 1048576L).toInt(),
      batteryTempC = batteryTemp,
      powerWatts = powerW,
      syncTimeoutsPerSec = rate(NativeBridge.STAT_WAIT_TIMEOUTS),
      unmappedWaitsPerSec = rate(NativeBridge.STAT_WAIT_UNMAPPED),
      nullBuffersPerSec = rate(NativeBridge.STAT_NULL_BUFFERS),
    )
  }

  /**
   * Uses the aggregate first line of /proc/stat, counting columns 3 and 4 as idle; with a total
   * delta of 200 ticks and an idle delta of 50, load is 75%.
   */
  private fun sampleCpu(): Float? {
    val line = runCatching { File("/proc/stat").bufferedReader().use { it.readLine() } }.getOrNull() ?: return null
    val parts = line.split(Regex("\\s+")).drop(1).mapNotNull { it.toLongOrNull() }
    if (parts.size < 5) return null
    val idle = parts[3] + parts[4]
    val total = parts.sum()
    val totalDelta = total - lastCpuTotal
    val idleDelta = idle - lastCpuIdle
    // A zero stored total marks the first reading, which only primes the totals and returns null.
    val firstSample = lastCpuTotal == 0L
    lastCpuTotal = total
    lastCpuIdle = idle
    if (firstSample || totalDelta <= 0L) return null
    return ((totalDelta - idleDelta) * 100f / totalDelta).coerceIn(0f, 100f)
  }

  /**
   * The second field of statm is resident pages, so 25600 pages × 4 KiB / 1024 gives 100 MB; any
   * parse failure gives 0.
   */
  private fun readAppRssMb(): Int {
    val parts = runCatching { File("/proc/self/statm").readText().split(Regex("\\s+")) }.getOrNull() ?: return 0
    val residentPages = parts.getOrNull(1)?.toLongOrNull() ?: return 0
    return (residentPages * pageSizeKb / 1024L).toInt()
  }

  /**
   * Parses only the first whitespace-separated token, and returns null for a null file or any read
   * or parse error.
   */
  private fun readLong(file: File?): Long? {
    if (file == null) return null
    return runCatching { file.readText().trim().split(Regex("\\s+")).first().toLong() }.getOrNull()
  }

  private fun readable(path: String): File? = File(path).takeIf { it.canRead() }

  /**
   * Values above 1000 are taken as millidegrees and smaller ones as degrees, so 45000 and 45 both
   * give 45.0.
   */
  private fun milliToC(value: Long): Float = if (value > 1000L) value / 1000f else value.toFloat()
}
