/*
 * Keeps a catalog of GPU drivers under filesDir/gpu_drivers, with one folder per driver whose
 * folder name serves as the driver id. Each folder holds meta.json and a shared library. Importing
 * unpacks a zip into a staging folder in the cache and chooses the library. It writes meta.json if
 * the zip had none, moves the folder into the catalog, and reads it back through read. The list
 * and find calls rebuild the catalog from disk on every call, and read drops any folder that lacks
 * valid metadata or its library file.
 */
package org.zentavio.emulator

import android.content.Context
import android.net.Uri
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipInputStream

/** On-device catalog of custom GPU drivers. */
object GpuDrivers {

    private const val META = "meta.json"

    /**
     * Creating the folder on each access means listFiles sees an existing directory even on first
     * use.
     */
    private fun root(context: Context): File =
        File(context.filesDir, "gpu_drivers").also { it.mkdirs() }

    /** Installed drivers sorted by label. */
    fun list(context: Context): List<GpuDriver> =
        root(context).listFiles()
            ?.filter { it.isDirectory }
            ?.mapNotNull(::read)
            ?.sortedBy { it.label }
            ?: emptyList()

    /**
     * A null or empty id returns null without scanning, and any other id re-reads every driver
     * folder.
     */
    fun find(context: Context, id: String?): GpuDriver? =
        if (id.isNullOrEmpty()) null else list(context).firstOrNull { it.id == id }

    /**
     * Only a directory is removed, so an unknown id does nothing.
     */
    fun delete(context: Context, id: String) {
        File(root(context), id).takeIf { it.isDirectory }?.deleteRecursively()
    }

    /** Imports a driver zip from a content Uri. */
    fun import(context: Context, uri: Uri): Result<GpuDriver> =
        importStream(context) { context.contentResolver.openInputStream(uri) }

    /** Imports a driver zip already present on disk. */
    fun import(context: Context, file: File): Result<GpuDriver> =
        importStream(context) { file.inputStream() }

    /**
     * Any thrown error, including the error and check messages below, becomes a failed Result. The
     * staging folder is cleared first and always removed in finally.
     */
    private fun importStream(context: Context, open: () -> InputStream?): Result<GpuDriver> = runCatching {
        val staging = File(context.cacheDir, "driver_import").apply {
            deleteRecursively()
            mkdirs()
        }
        try {
            // Extract entries flat by their file name, skipping directories and hidden files.
            ZipInputStream((open() ?: error(context.getString(R.string.driver_error_open))).buffered()).use { zip ->
                generateSequence { zip.nextEntry }.forEach { entry ->
                    val name = File(entry.name).name
                    // Entries are flattened to base names, so two entries with the same name in
                    // different zip folders overwrite each other and the last one wins.
                    if (!entry.isDirectory && name.isNotEmpty() && !name.startsWith(".")) {
                        FileOutputStream(File(staging, name)).use { zip.copyTo(it) }
                    }
                }
            }

            val meta = File(staging, META).takeIf { it.isFile }?.let { JSONObject(it.readText()) }
            // Without a libraryName in meta.json, there must be exactly one .so file, and zero or
            // several fail.
            val libName = meta?.optString("libraryName")?.takeIf { it.isNotBlank() }
                ?: staging.listFiles()?.filter { it.name.endsWith(".so") }?.singleOrNull()?.name
                ?: error(context.getString(R.string.driver_error_no_library))
            // A libraryName taken from meta.json may contain path parts, which this check rejects.
            check(isPlainName(libName) && File(staging, libName).isFile) {
                context.getString(R.string.driver_error_missing, libName)
            }

            val displayName = meta?.optString("name")?.takeIf { it.isNotBlank() }
                ?: libName.removeSuffix(".so")
            // optString gives an empty string for a missing key, and trim then drops the trailing
            // space.
            val version = meta?.optString("driverVersion")
            // The folder name becomes the driver id, e.g. "My Driver" with no version gives
            // "My_Driver"; a name of dots alone or nothing gives "_", a folder of its own.
            val folderName = "$displayName ${version.orEmpty()}".trim()
                .replace(Regex("[^A-Za-z0-9._-]+|^\\.*$"), "_")

            // Importing a driver that maps to an existing folder replaces that installed driver.
            val dest = File(root(context), folderName).apply { deleteRecursively() }
            // If the rename fails, the staging folder is copied instead, and finally still deletes
            // it.
            if (!staging.renameTo(dest)) staging.copyRecursively(dest, overwrite = true)
            if (meta == null) {
                File(dest, META).writeText(
                    JSONObject().put("name", displayName).put("libraryName", libName).toString(),
                )
            }
            read(dest) ?: error(context.getString(R.string.driver_error_unreadable))
        } finally {
            staging.deleteRecursively()
        }
    }

    /** True if [name] is a single file name within its folder, without any path parts. */
    private fun isPlainName(name: String): Boolean =
        name != "." && name != ".." && File(name).name == name

    /**
     * Returns null for a folder whose meta.json is missing or malformed or whose library file is
     * absent. The display name falls back to the library name.
     */
    private fun read(dir: File): GpuDriver? {
        val meta = File(dir, META).takeIf { it.isFile } ?: return null
        val json = runCatching { JSONObject(meta.readText()) }.getOrNull() ?: return null
        val libName = json.optString("libraryName")
            .takeIf { it.isNotBlank() && isPlainName(it) && File(dir, it).isFile }
            ?: return null
        return GpuDriver(
            id = dir.name,
            name = json.optString("name", libName),
            version = json.optString("driverVersion"),
            vendor = json.optString("vendor"),
            library = libName,
            dir = dir,
        )
    }
}
