/*
 * Tests the trophy reader without any screen: each test writes a trophy package with the shared
 * trophyPackage helper, sometimes adds unlock files under the app's files folder, and then calls
 * Trophies.load. The default locale is changed inside tests to steer which metadata language is
 * chosen, and it is restored after each test.
 */
package org.zentavio.emulator

import android.content.Context
import java.io.File
import java.nio.ByteBuffer
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Reading a trophy package and the unlock files: languages, unlock times, broken packages. */
@RunWith(RobolectricTestRunner::class)
class TrophiesRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val gameDir = RuntimeEnvironment.getTempDirectory().create("game").toFile()
    /**
     * Captured when the test instance is built, so restoreLocale can undo whatever
     * Locale.setDefault a test made.
     */
    private val locale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    private fun write(files: List<Pair<String, String>>): File =
        File(gameDir, "sce_sys/trophy2/trophy00.ucp").apply {
            parentFile!!.mkdirs()
            writeBytes(trophyPackage(files.map { it.first to it.second.toByteArray() }))
        }

    /**
     * The entry with id "1" is a string, yet the first test expects it to be read as trophy 1.
     * Grade "X" and id -4 are the entries that the first test expects to be dropped.
     */
    private val conf = "tropconf.json" to """{"defaultLanguage":"de-DE","trophies":[{"id":"1","grade":"G"},
        {"id":0,"grade":"B"},{"id":2,"grade":"X"},{"id":-4,"grade":"S"}]}"""

    private fun meta(lang: String, name: String) =
        "tropmeta_$lang.json" to """{"metadata":{"titleMetadata":{"name":"$name"},"trophyMetadata":[{"id":0,"name":"$name 0"}]}}"""

    /**
     * "T" is the title id, so unlock files are looked up under _Trophies/T, as in the unlock test.
     */
    private fun load() = Trophies.load(context, gameDir.absolutePath, "T")

    @Test
    fun namesFollowTheDeviceLanguageThenTheDefaultAndBadEntriesAreDropped() {
        write(listOf(conf, meta("en-US", "Trophies"), meta("fr-CA", "Trophées"), meta("de-DE", "Trophäen"),
            "trop0001.png" to "png"))
        // No fr-FR metadata is written, so the expected "Trophées" can only come from the fr-CA
        // file, which has the same language.
        Locale.setDefault(Locale.FRANCE)
        val set = load()!!
        assertEquals("Trophées", set.title)
        // Sorted by id; the unknown grade and the negative id are left out.
        assertEquals(listOf(0 to Grade.Bronze, 1 to Grade.Gold), set.trophies.map { it.id to it.grade })
        // No Japanese metadata exists, so the package's defaultLanguage de-DE wins over en-US.
        Locale.setDefault(Locale.JAPAN)
        assertEquals("Trophäen", load()!!.title)
        // A locale with its own digits still finds the package and the icons.
        Locale.setDefault(Locale("ar"))
        val arabic = load()!!
        // Only trop0001.png is packaged, so trophy 0 has no icon and trophy 1 reads back the bytes
        // "png".
        assertEquals(listOf(null, "png"), arabic.trophies.map { Trophies.readIcon(arabic, it)?.decodeToString() })
    }

    @Test
    fun unlocksTakeTheEarliestTimeAcrossTheServicesFiles() {
        write(listOf(conf, meta("en-US", "Trophies")))
        val epoch = 62_135_596_800_000_000L
        val dir = File(context.filesDir, "_Trophies/T").apply { mkdirs() }
        File(dir, "trophies_a_0.json").writeText("""{"unlockedTrophies":[0,1],"unlockedAt":{"0":${epoch + 5_000_000},"1":${epoch + 9_000_000}}}""")
        File(dir, "trophies_b_0.json").writeText("""{"unlockedTrophies":["0"],"unlockedAt":{"0":${epoch + 2_000_000}}}""")
        // Another service's unlocks do not count for service 0.
        File(dir, "trophies_a_1.json").writeText("""{"unlockedTrophies":[2]}""")
        val set = load()!!
        // Trophy 0 is listed in both service-0 files, at +5_000_000 and +2_000_000 past the epoch,
        // and the earlier one reads back as 2_000. Trophy 1 is only in one file, at +9_000_000,
        // which reads back as 9_000.
        assertEquals(listOf(2_000L, 9_000L), set.trophies.map { it.unlockedAt })
        assertEquals(100, set.percent)
    }

    @Test
    fun aTableEntryOutsideThePackageLoadsNothing() {
        val file = write(listOf(conf, meta("en-US", "Trophies")))
        val bytes = file.readBytes()
        // The first entry's length, past the end of the package.
        ByteBuffer.wrap(bytes).putLong(64 + 32 + 40, bytes.size.toLong())
        file.writeBytes(bytes)
        assertNull(load())
        // Forty bytes stop before the table of contents at offset 64.
        file.writeBytes(bytes.copyOf(40))
        assertNull(load())
    }
}
