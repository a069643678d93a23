package org.zentavio.emulator.telemetry

/** One sample of engine-wide + per-device stats. */
data class PerfSnapshot(
    val fps: Float = 0f,
    val hostFps: Float = 0f,
    val generatedFps: Float = 0f,
    val frameTimeMs: Float = 0f,
    val maxFrameTimeMs: Float = 0f,
    val cpuPercent: Float? = null,
    val cpuClusterMhz: List<Int> = emptyList(),
    val cpuTempC: Float? = null,
    val gpuPercent: Float? = null,
    val gpuMhz: Int? = null,
    val gpuTempC: Float? = null,
    val appRamMb: Int = 0,
    val deviceRamUsedMb: Int = 0,
    val deviceRamTotalMb: Int = 0,
    val batteryTempC: Float? = null,
    val powerWatts: Float? = null,
    val syncTimeoutsPerSec: Float = 0f,
    val unmappedWaitsPerSec: Float = 0f,
    val nullBuffersPerSec: Float = 0f,
)
