/*
 * Builds a TrophySet by indexing a package's table of contents and reading only the named entries
 * it needs. load calls readToc, parses tropconf.json and one language's tropmeta file through
 * readRange, and joins them by trophy id with unlock times from loadUnlocks. Icons are kept as
 * byte ranges, not bytes. readIcon later reopens the package from the stored path to read one
 * range. Parse or I/O failures in either path give null.
 */
package org.zentavio.emulator

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads trophy packages directly from sce_sys/trophy2 (metadata and PNG bytes are loaded lazily from the
 * package table of contents) and reads gameplay unlocks from the JSON files saved per trophy service.
 */
object Trophies {
    /**
     * Compared as an unsigned 32-bit value against the first big-endian word of the package.
     */
    private const val MAGIC: Long = 0xB228C60AL
    /**
     * Upper limit on table-of-contents entries that readToc accepts.
     */
    private const val MAX_ENTRIES: Int = 4096
    /** Microseconds between 0001-01-01 and 1970-01-01. */
    private const val UNIX_EPOCH_TICK: Long = 62_135_596_800_000_000L

    /**
     * The service number is zero-padded to two digits, so 3 gives trophy03.ucp; Locale.ROOT keeps
     * the digits ASCII.
     */
    fun packageFile(gameDir: String, service: Int = 0): File =
        File(gameDir, String.format(Locale.ROOT, "sce_sys/trophy2/trophy%02d.ucp", service))

    /**
     * Checks only the service-0 package.
     */
    fun hasTrophies(gameDir: String): Boolean = packageFile(gameDir).isFile

    fun load(context: Context, gameDir: String, titleId: String, service: Int = 0): TrophySet? {
        val file = packageFile(gameDir, service)
        if (!file.isFile) return null
        // Any exception from bad JSON, short reads or seeks is swallowed into null. The `return
        // null`s inside `use` leave load itself and still close the file.
        return runCatching {
            RandomAccessFile(file, "r").use { raf ->
                val toc = readToc(raf) ?: return null
                // Parses a named entry as UTF-8 JSON, or gives null if the name is not in the
                // table.
                fun json(name: String): JSONObject? =
                    toc[name]?.let { JSONObject(String(readRange(raf, it), Charsets.UTF_8)) }

                val conf = json("tropconf.json") ?: return null
                val metadataFile = metadataFor(toc.keys, conf.optString("defaultLanguage")) ?: return null
                val metadata = json(metadataFile)?.optJSONObject("metadata") ?: return null
                val details = buildMap {
                    // Keyed by parsed id; a later duplicate replaces an earlier one, and bad ids
                    // collect under -1.
                    metadata.optJSONArray("trophyMetadata")?.forEachObject { put(id(it.opt("id")), it) }
                }
                val unlockedAt = loadUnlocks(context, titleId, service)
                val trophies = buildList {
                    conf.optJSONArray("trophies")?.forEachObject { item ->
                        val id = id(item.opt("id"))
                        val grade = when (item.optString("grade")) {
                            "B" -> Grade.Bronze
                            "S" -> Grade.Silver
                            "G" -> Grade.Gold
                            "P" -> Grade.Platinum
                            else -> null
                        }
                        // Entries with a negative or unparsable id, or an unknown grade letter,
                        // are dropped. A missing groupId becomes group -1. Icons are looked up by
                        // four-digit id, e.g. id 7 gives trop0007.png, and stay null if absent.
                        if (id >= 0 && grade != null) {
                            val detail = details[id]
                            add(
                                Trophy(
                                    id = id,
                                    grade = grade,
                                    name = detail?.optString("name").orEmpty(),
                                    detail = detail?.optString("detail").orEmpty(),
                                    hidden = item.optBoolean("hidden"),
                                    group = if (item.has("groupId")) id(item.opt("groupId")) else -1,
                                    unlockedAt = unlockedAt[id],
                                    icon = toc[String.format(Locale.ROOT, "trop%04d.png", id)],
                                )
                            )
                        }
                    }
                }
                val title = metadata.optJSONObject("titleMetadata")?.optString("name").orEmpty()
                // Sorted by id regardless of the order in tropconf.json.
                TrophySet(title, file.absolutePath, trophies.sortedBy { it.id })
            }
        }.getOrNull()
    }

    /**
     * Returns null both when the trophy has no icon and when the package can no longer be read.
     */
    fun readIcon(set: TrophySet, trophy: Trophy): ByteArray? {
        val range = trophy.icon ?: return null
        return runCatching {
            RandomAccessFile(set.packagePath, "r").use { raf -> readRange(raf, range) }
        }.getOrNull()
    }

    private fun loadUnlocks(context: Context, titleId: String, service: Int): Map<Int, Long> {
        // Matches trophies_*_<service>.json in this title's folder; a missing folder makes
        // listFiles return null, giving an empty map.
        val files = File(context.filesDir, "_Trophies/$titleId")
            .listFiles { file ->
                file.name.startsWith("trophies_") && file.name.endsWith("_$service.json")
            } ?: return emptyMap()
        val result = mutableMapOf<Int, Long>()
        for (file in files) {
            // Unreadable or malformed files are skipped rather than failing the whole load.
            val json = runCatching { JSONObject(file.readText()) }.getOrNull() ?: continue
            val unlockedAt = json.optJSONObject("unlockedAt")
            val unlockedTrophies = json.optJSONArray("unlockedTrophies") ?: continue
            for (index in 0 until unlockedTrophies.length()) {
                val trophyId = id(unlockedTrophies.opt(index))
                if (trophyId < 0) continue
                // Timestamps are keyed by the id as a string; a missing one reads as 0.
                val tick = unlockedAt?.optLong(trophyId.toString(), 0L) ?: 0L
                // For example, a tick of UNIX_EPOCH_TICK + 5_000_000 gives 5000 ms. Ticks at or
                // before the epoch give 0.
                val millis = if (tick > UNIX_EPOCH_TICK) (tick - UNIX_EPOCH_TICK) / 1000L else 0L
                // Across several files the smallest value is kept, so a 0 from a missing timestamp
                // wins over a real time.
                result[trophyId] = minOf(result[trophyId] ?: Long.MAX_VALUE, millis)
            }
        }
        return result
    }

    private fun metadataFor(names: Set<String>, defaultLanguage: String): String? {
        val locale = Locale.getDefault()
        // Tries the full language tag, then language-country, then the alphabetically first file
        // of the same language, then the package default, then en-US, then any tropmeta file.
        val candidates = listOf(locale.toLanguageTag(), "${locale.language}-${locale.country}")
            .map { "tropmeta_$it.json" }
        return candidates.firstOrNull { it in names }
            ?: names.sorted().firstOrNull { it.startsWith("tropmeta_${locale.language}-") }
            ?: "tropmeta_${defaultLanguage}.json".takeIf { it in names }
            ?: "tropmeta_en-US.json".takeIf { it in names }
            ?: names.firstOrNull { it.startsWith("tropmeta_") }
    }

    private fun readToc(raf: RandomAccessFile): Map<String, LongRange>? {
        if (raf.length() < 64) return null
        raf.seek(0)
        // RandomAccessFile reads big-endian; the second word must equal 1.
        if ((raf.readInt().toLong() and 0xFFFF_FFFFL) != MAGIC || raf.readInt() != 1) return null
        val headerSize = raf.readLong()
        val entryCount = raf.readInt()
        val tocOffset = raf.readInt().toLong() and 0xFFFF_FFFFL
        // The header must fit in the file, and the 32-byte table header plus 64 bytes per entry
        // must fit between tocOffset and headerSize. For example, 14 entries at offset 64 need 928
        // of 936 bytes in a 1000-byte header.
        if (headerSize < 64 || headerSize > raf.length() || entryCount !in 0..MAX_ENTRIES ||
            tocOffset > headerSize || 32L + entryCount * 64L > headerSize - tocOffset
        ) return null
        val result = mutableMapOf<String, LongRange>()
        val entry = ByteArray(64)
        repeat(entryCount) { index ->
            raf.seek(tocOffset + 32 + index * 64L)
            raf.readFully(entry)
            // The name ends at the first NUL within 32 bytes, or fills all 32.
            val nameLength = entry.indexOf(0).let { if (it in 0..31) it else 32 }
            val name = String(entry, 0, nameLength, Charsets.US_ASCII)
            val offset = ByteBuffer.wrap(entry, 32, 8).long
            val length = ByteBuffer.wrap(entry, 40, 8).long
            // Entry data must lie inside the header region; the check is written as subtraction so
            // offset + length cannot overflow.
            if (offset < 0 || length < 0 || offset > headerSize || length > headerSize - offset) return null
            // Zero length gives an empty range, which readRange reads as zero bytes. Duplicate
            // names keep the last entry.
            result[name] = offset until offset + length
        }
        return result
    }

    private fun readRange(raf: RandomAccessFile, range: LongRange): ByteArray {
        // The size is last - first + 1, matching the exclusive end used in readToc.
        val data = ByteArray((range.last - range.first + 1).toInt())
        raf.seek(range.first)
        raf.readFully(data)
        return data
    }

    /**
     * Numbers are truncated and strings parsed; negatives and anything else give -1.
     */
    private fun id(value: Any?): Int = when (value) {
        is Number -> value.toInt().takeIf { it >= 0 } ?: -1
        is String -> value.toIntOrNull()?.takeIf { it >= 0 } ?: -1
        else -> -1
    }

    private fun JSONArray.forEachObject(block: (JSONObject) -> Unit) {
        // Non-object elements are skipped silently.
        for (index in 0 until length()) optJSONObject(index)?.let(block)
    }
}
