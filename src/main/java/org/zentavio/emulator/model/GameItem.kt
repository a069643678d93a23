/*
 * Builds library entries from a root folder. scan goes through the root's direct children in name
 * order. It turns each folder holding eboot.bin into a GameItem through fromGameDir and each
 * .elf/.self file into a bare item, then sorts everything by title. fromGameDir starts from the
 * folder name and overrides id, title and version from sce_sys metadata. That metadata is either a
 * param.sfo decoded by readSfo (used only when no param.json exists, and marking the item isPs4)
 * or a param.json parsed with org.json. Icon and background paths are set only for files that
 * exist.
 */
package org.zentavio.emulator.model

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import org.json.JSONObject

/**
 * An entry in the library: a game folder with an eboot.bin (metadata read
 * from sce_sys/param.json or sce_sys/param.sfo), or a standalone ELF/SELF file.
 */
data class GameItem(
    val titleId: String,
    val titleName: String,
    val directoryPath: String,
    val elfPath: String,
    val iconPath: String? = null,
    val backgroundPath: String? = null,
    val version: String? = null,
    val isPs4: Boolean = false,
) {
    /**
     * Unreal Engine detection via marker files in the game folder: a
     * `ue4commandline.txt` or `uecommandline.txt` file, or an `engine` /
     * `Engine` directory.
     */
    val isUnreal: Boolean get() = isUnrealDir(File(directoryPath))

    companion object {
        /**
         * SFO language index for [Locale.getDefault].language, used
         * to pick the matching TITLE_xx record.
         */
        private val SFO_LANGUAGES = mapOf(
            "ja" to 0, "en" to 1, "fr" to 2, "es" to 3, "de" to 4, "it" to 5,
            "nl" to 6, "pt" to 7, "ru" to 8, "ko" to 9, "fi" to 12, "sv" to 13,
            "da" to 14, "no" to 15, "pl" to 16, "tr" to 19, "ar" to 21,
            "cs" to 23, "hu" to 24, "el" to 25, "ro" to 26, "th" to 27,
            "vi" to 28, "id" to 29,
        )

        // Any one marker is enough; both spellings of the engine directory are checked.
        fun isUnrealDir(dir: File): Boolean =
            File(dir, "ue4commandline.txt").isFile ||
                File(dir, "uecommandline.txt").isFile ||
                File(dir, "engine").isDirectory ||
                File(dir, "Engine").isDirectory

        // elf defaults to eboot.bin inside dir and all stored paths are absolute. Bad metadata
        // never throws: a bad SFO yields null, a bad JSON is caught, and the folder-name defaults
        // remain.
        fun fromGameDir(dir: File, elf: File = File(dir, "eboot.bin")): GameItem {
            var titleId = dir.name
            var titleName = dir.name
            var version: String? = null
            val sceSys = File(dir, "sce_sys")
            val json = File(sceSys, "param.json")
            val sfo = File(sceSys, "param.sfo")
            // Prefer param.json when both exist.
            if (!json.exists() && sfo.exists()) {
                readSfo(sfo)?.let { p ->
                    titleId = (p["TITLE_ID"] as? String)?.ifEmpty { null } ?: titleId
                    version = (p["APP_VER"] as? String)?.ifEmpty { null }
                    // The active locale's TITLE_xx record, else TITLE, else
                    // the folder name.
                    val localized = SFO_LANGUAGES[Locale.getDefault().language]
                        ?.let { p["TITLE_%02d".format(Locale.ROOT, it)] as? String }
                        ?.ifEmpty { null }
                    titleName = localized
                        ?: (p["TITLE"] as? String)?.ifEmpty { null }
                        ?: titleName
                }
                val icon = File(sceSys, "icon0.png")
                // SFO items prefer pic1.png over pic0.png; the JSON path below checks only
                // pic0.png.
                val bg = File(sceSys, "pic1.png").takeIf { it.exists() }
                    ?: File(sceSys, "pic0.png").takeIf { it.exists() }
                return GameItem(
                    titleId, titleName, dir.absolutePath, elf.absolutePath,
                    icon.takeIf { it.exists() }?.absolutePath,
                    bg?.absolutePath,
                    version, isPs4 = true,
                )
            }
            if (json.exists()) {
                try {
                    val obj = JSONObject(json.readText())
                    titleId = obj.optString("titleId", titleId)
                    // optString without a default returns "" for a missing key, which ifEmpty
                    // turns into null.
                    version = obj.optString("contentVersion").ifEmpty { null }
                    // Localized titles live under "localizedParameters" keyed
                    // by language tag ("en-US", "ja-JP"). Pick the system
                    // locale's tag if present, else any tag in the same
                    // language, else the game's declared default language,
                    // else "en-US".
                    val localized = obj.optJSONObject("localizedParameters")
                    val locale = Locale.getDefault()
                    val displayParams =
                        localized?.optJSONObject(locale.toLanguageTag())
                            ?: localized?.let {
                                // Example: locale "de-AT" with tags "de-DE" and "en-US": the exact
                                // tag misses and the prefix "de-" matches "de-DE". If several tags
                                // match, the first one returned by keys() wins.
                                val prefix = locale.language + "-"
                                it.keys().asSequence()
                                    .firstOrNull { tag -> tag.startsWith(prefix) }
                                    ?.let { tag -> it.optJSONObject(tag) }
                            }
                            ?: localized?.optString("defaultLanguage")
                                ?.let { localized.optJSONObject(it) }
                            ?: localized?.optJSONObject("en-US")
                    // A missing or empty titleName leaves the folder name in place.
                    displayParams?.optString("titleName")?.ifEmpty { null }?.let {
                        titleName = it
                    }
                } catch (_: Exception) {
                    // Malformed param.json: keep folder name.
                }
            }
            val icon = File(sceSys, "icon0.png")
            val bg = File(sceSys, "pic0.png").takeIf { it.exists() }
            // isPs4 is not passed, so JSON-described games keep the default false.
            return GameItem(
                titleId, titleName, dir.absolutePath, elf.absolutePath,
                icon.takeIf { it.exists() }?.absolutePath, bg?.absolutePath,
                version,
            )
        }

        /**
         * Minimal param.sfo decoder: returns string and integer entries by
         * key, or null if the file can't be read or isn't a valid SFO.
         */
        private fun readSfo(file: File): Map<String, Any>? = runCatching {
            val b = file.readBytes()
            val r = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
            // The header needs 20 bytes: a magic value at 0, the key-table offset at 8, the
            // data-table offset at 12 and the entry count at 16, all read little-endian at
            // absolute indices.
            if (b.size < 20 || r.getInt(0) != 0x46535000) return@runCatching null
            val keyTableStart = r.getInt(8)
            val dataTableStart = r.getInt(12)
            val entries = r.getInt(16)
            // 16-byte entry records follow the header; the count must be at most 0x400 and the
            // table must fit. Example: 10 entries need 20 + 160 = 180 bytes.
            if (entries < 0 || entries >= 0x401 || 20 + entries * 16 > b.size) {
                return@runCatching null
            }
            val out = LinkedHashMap<String, Any>()
            for (i in 0 until entries) {
                val e = 20 + i * 16
                // The key offset is an unsigned 16-bit value relative to the key table.
                val keyOff = keyTableStart + (r.getShort(e).toInt() and 0xffff)
                val fmt = r.getShort(e + 2).toInt() and 0xffff
                val len = r.getInt(e + 4)
                // The data offset is relative to the data table; record bytes 8 to 11 are not
                // read.
                val dataOff = dataTableStart + r.getInt(e + 12)
                // An entry pointing outside the file is skipped rather than rejecting the whole
                // file.
                if (keyOff !in b.indices || dataOff < 0 ||
                    len < 0 || dataOff + len > b.size) continue
                var keyEnd = keyOff
                // A key ends at the first NUL or at the end of the file.
                while (keyEnd < b.size && b[keyEnd] != 0.toByte()) keyEnd++
                val key = String(b, keyOff, keyEnd - keyOff, Charsets.UTF_8)
                when (fmt) {
                    0x0004, 0x0204 -> { // UTF-8 string, read up to the first NUL
                        var end = dataOff
                        // Example: len 8 with bytes "1.00" followed by four NULs gives "1.00".
                        while (end < dataOff + len && b[end] != 0.toByte()) end++
                        out[key] = String(b, dataOff, end - dataOff, Charsets.UTF_8)
                    }
                    // Integer entries need at least 4 bytes; other formats are ignored, and a
                    // repeated key overwrites the earlier value.
                    0x0404 -> if (len >= 4) out[key] = r.getInt(dataOff)
                }
            }
            // Any exception while reading becomes null through getOrNull.
            out
        }.getOrNull()

        fun scan(root: File): List<GameItem> {
            // listFiles returns null for a missing or non-directory root, giving an empty list.
            val entries = root.listFiles()?.sortedBy { it.name.lowercase() } ?: return emptyList()
            val games = mutableListOf<GameItem>()
            for (entry in entries) {
                // Only direct children are checked; folders without eboot.bin are ignored.
                if (entry.isDirectory && File(entry, "eboot.bin").exists()) {
                    games += fromGameDir(entry)
                } else if (entry.isFile && entry.extension.lowercase() in setOf("elf", "self")) {
                    // A bare ELF has no metadata: its id is the name without extension and its
                    // title is the full file name.
                    games += GameItem(
                        entry.nameWithoutExtension,
                        entry.name,
                        entry.parent ?: root.absolutePath,
                        entry.absolutePath,
                    )
                }
            }
            // sortedBy is stable, so titles that compare equal keep the earlier file-name order.
            return games.sortedBy { it.titleName.lowercase() }
        }
    }
}
