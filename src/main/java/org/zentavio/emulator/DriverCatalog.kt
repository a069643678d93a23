/*
 * Lists GPU driver packages published as GitHub release assets and installs a chosen one.
 * sources() picks repositories by SoC vendor. packages() turns one repository's releases, fetched
 * by releases(), into a flat list of matching assets, newest first. install() streams a package
 * into a cache file through download(), passes that file to GpuDrivers.import and then deletes it.
 * The network work runs on Dispatchers.IO, and failures come back as a Result, so callers receive
 * no exceptions. Every install writes to and then deletes the same cache path.
 */
package org.zentavio.emulator

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

object DriverCatalog {

    private const val TAG = "ZentaVio-Drivers"

    // Community GitHub repositories that publish driver packages as release assets.
    private val SOURCES = listOf(
        DriverSource("Lemon-Ade Turnip", "driver-dev-a/Turnip-Lemon-Ade"),
        DriverSource("Dev B Turnip", "driver-dev-b/turnip-b"),
        DriverSource("GameHub Adreno 8xx", "driver-dev-c/GameHub-8Elite-Drivers"),
        DriverSource("Dev D Turnip", "driver-dev-d/AdrenoToolsDrivers", useTag = true),
        DriverSource("Dev E Freedreno", "driver-dev-e/freedreno_turnip-CI"),
        DriverSource("Dev F Turnip", "driver-dev-f/freedreno_turnip-CI"),
        DriverSource("Dev G Turnip", "driver-dev-g/Adreno-Tools-Drivers"),
        DriverSource("Dev H Apex Turnip", "driver-dev-h/Aurora"),
        // Mali-only sources (PanVK).
        DriverSource("PanVK G615 (Mali, Android 15+)",
            "driver-dev-i/panvk-kbase-android", mali = true, assetSuffix = ".adpkg.zip"),
        DriverSource("PanVK G720 (Mali, Android 15+)", "driver-dev-j/panvk-g720-kbase-csf", mali = true),
        DriverSource("PanVK G52 (Mali, Android 9+)", "driver-dev-k/panvk-mali-g52", mali = true)
    )

    /** GPU-matched, Mali-gated: qualcomm SoC → non-Mali sources; any other SoC → Mali sources. */
    fun sources(): List<DriverSource> {
        // A device counts as Qualcomm when any of these three build strings contains "qcom", "qti"
        // or "qualcomm", ignoring case.
        val qualcomm = listOf(Build.SOC_MANUFACTURER, Build.HARDWARE, Build.BOARD)
            .any { it.contains("qcom", true) || it.contains("qti", true) || it.contains("qualcomm", true) }
        // A Qualcomm device keeps the eight sources with mali false, and any other device keeps
        // the three PanVK sources.
        return SOURCES.filter { it.mali != qualcomm }
    }

    /** Address of the releases API; the system property [API_PROPERTY] points it elsewhere. */
    internal val apiBase: String get() = System.getProperty(API_PROPERTY) ?: "https://api.github.com"

    /**
     * Setting this JVM system property replaces the API host, because apiBase reads it on every
     * access.
     */
    const val API_PROPERTY = "zentavio.releasesApi"

    /** The newest releases of [repo] (owner/name) from the releases API, newest first. */
    internal fun releases(repo: String): JSONArray {
        // Only one page of at most 20 releases is requested, and there is no paging beyond it.
        val conn = (URL("$apiBase/repos/$repo/releases?per_page=20")
            .openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 8000
            setRequestProperty("Accept", "application/vnd.github+json")
            setRequestProperty("User-Agent", "ZentaVio")
        }
        try {
            // Any status other than 200 throws IllegalStateException, which the runCatching in
            // packages() turns into a failed Result.
            check(conn.responseCode == 200) { "HTTP ${conn.responseCode}" }
            return JSONArray(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            conn.disconnect()
        }
    }

    suspend fun packages(source: DriverSource): Result<List<DriverPackage>> = withContext(Dispatchers.IO) {
        runCatching {
            val releases = releases(source.repo)
            val out = ArrayList<DriverPackage>()
            for (i in 0 until releases.length()) {
                val rel = releases.getJSONObject(i)
                if (rel.optBoolean("draft")) continue
                // With useTag the label is always the tag. Otherwise the release name is used,
                // falling back to the tag when the name is blank.
                val label = if (source.useTag) rel.optString("tag_name") else rel.optString("name").ifBlank { rel.optString("tag_name") }
                // A missing or unparsable published_at gives null instead of failing the whole
                // listing.
                val published = runCatching { Instant.parse(rel.optString("published_at")) }.getOrNull()
                val assets = rel.optJSONArray("assets") ?: JSONArray()
                for (j in 0 until assets.length()) {
                    val asset = assets.getJSONObject(j)
                    // Asset names are matched against the source's suffix, ignoring case, so other
                    // files in a release are skipped.
                    if (!asset.optString("name").endsWith(source.assetSuffix, ignoreCase = true)) continue
                    out.add(DriverPackage(source, label, asset.optString("name"),
                        asset.optString("browser_download_url"), asset.optLong("size"),
                        published, rel.optBoolean("prerelease")))
                }
            }
            // A null published date sorts below any real date, so undated packages come last.
            out.sortedByDescending { it.published }
        }.onFailure { Log.w(TAG, "${source.repo}: $it") }
    }

    /** Downloads then installs through GpuDrivers; returns the driver. */
    suspend fun install(context: Context, pkg: DriverPackage, onProgress: (Float) -> Unit)
    : Result<GpuDriver> = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, "driver_download").apply { mkdirs() }
        val file = File(dir, "package.zip")
        try {
            // If the download fails, import is skipped. mapCatching also turns a failed import
            // Result into the failure returned by install.
            val download = runCatching { download(pkg.url, file, pkg.size, onProgress) }
            download.mapCatching { GpuDrivers.import(context, file).getOrThrow() }
        } finally {
            // The file is deleted even on failure or cancellation, so no partial package stays in
            // the cache.
            file.delete()
        }
    }

    /** Fetches [url] into [file], reporting progress 0..1 against the length the server gives, else [size]. */
    internal fun download(url: String, file: File, size: Long, onProgress: (Float) -> Unit) {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000; readTimeout = 30000
            setRequestProperty("User-Agent", "ZentaVio")
        }
        try {
            check(conn.responseCode == 200) { "HTTP ${conn.responseCode}" }
            // A missing or zero Content-Length, reported as -1 or 0, falls back to the size from
            // the release listing.
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: size
            conn.inputStream.use { input ->
                FileOutputStream(file).use { out ->
                    val buf = ByteArray(65536); var done = 0L
                    while (true) {
                        val n = input.read(buf); if (n < 0) break
                        out.write(buf, 0, n); done += n
                        // With total 131072, the first 65536-byte read reports 0.5. When both
                        // lengths are unknown, no progress is reported.
                        if (total > 0) onProgress((done.toFloat() / total).coerceIn(0f, 1f))
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
    }
}
