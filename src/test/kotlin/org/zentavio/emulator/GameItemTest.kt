/*
 * Checks how GameItem.fromGameDir, scan and isUnrealDir read folders built under a temporary
 * library root. game() writes one game folder with an executable and a parameter file. The tests
 * then change the JVM-wide default Locale and read the folder back to see which title wins.
 * restoreLocale puts back the locale captured when the test instance was built, so later tests
 * start from the usual default.
 */
package org.zentavio.emulator

import java.io.File
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.zentavio.emulator.model.GameItem

/** How a library folder's entries become games: param.sfo, param.json, loose executables. */
@RunWith(RobolectricTestRunner::class)
class GameItemTest {
    private val root = RuntimeEnvironment.getTempDirectory().create("library").toFile()
    /**
     * JUnit builds a new instance for each test, so this holds the locale from before that test
     * changed it.
     */
    private val locale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    /**
     * Creates root/name with sce_sys/param holding bytes and an eboot.bin holding the ELF bytes;
     * apply returns the game folder itself, not the last file written.
     */
    private fun game(name: String, param: String, bytes: ByteArray): File = File(root, name).apply {
        File(this, "sce_sys").mkdirs()
        File(this, "eboot.bin").writeBytes(ELF)
        File(this, "sce_sys/$param").writeBytes(bytes)
    }

    @Test
    fun paramSfoTitleFollowsTheDeviceLanguageAndArtPrefersPic1() {
        // FRANCE is expected to pick the TITLE_02 record, while GERMANY has no record here and
        // falls back to plain TITLE.
        val dir = game("sfo", "param.sfo", sfo("TITLE_ID" to "CUSA00010", "TITLE" to "Game", "TITLE_02" to "Jeu", "APP_VER" to "01.05"))
        // All three art files exist, so pic1.png has to be chosen as the background over pic0.png
        // and icon0.png.
        for (art in listOf("icon0.png", "pic0.png", "pic1.png")) File(dir, "sce_sys/$art").writeText("png")
        Locale.setDefault(Locale.FRANCE)
        val french = GameItem.fromGameDir(dir)
        assertEquals(listOf("CUSA00010", "Jeu", "01.05"), listOf(french.titleId, french.titleName, french.version))
        assertEquals(File(dir, "sce_sys/pic1.png").absolutePath, french.backgroundPath)
        assertTrue(french.isPs4)
        Locale.setDefault(Locale.GERMANY)
        assertEquals("Game", GameItem.fromGameDir(dir).titleName)
        // A locale with its own digits still finds its record.
        File(dir, "sce_sys/param.sfo").writeBytes(sfo("TITLE" to "Game", "TITLE_21" to "لعبة"))
        // This locale should select the TITLE_21 record rather than the plain TITLE.
        Locale.setDefault(Locale("ar"))
        assertEquals("لعبة", GameItem.fromGameDir(dir).titleName)
        // Not an SFO: the folder's name stays.
        File(dir, "sce_sys/param.sfo").writeText("not an sfo file at all")
        assertEquals("sfo", GameItem.fromGameDir(dir).titleName)
    }

    @Test
    fun paramJsonTitlePicksTheClosestLanguage() {
        // defaultLanguage names ja-JP, there is no en-US entry and fr-FR has an empty title, so
        // each locale below takes a different path.
        val dir = game("json", "param.json", """{"titleId":"PPSA00020","localizedParameters":{"defaultLanguage":"ja-JP",
            "en-GB":{"titleName":"Colour"},"ja-JP":{"titleName":"Iro"},"fr-FR":{"titleName":""}}}""".toByteArray())
        Locale.setDefault(Locale.US)
        // US has no exact entry, and en-GB is accepted as the same language.
        assertEquals("Colour", GameItem.fromGameDir(dir).titleName)
        Locale.setDefault(Locale.ITALY)
        // Italian matches no entry, so the defaultLanguage entry, ja-JP, supplies the title.
        assertEquals("Iro", GameItem.fromGameDir(dir).titleName)
        // An empty localized name keeps the folder's name; so does a broken file.
        Locale.setDefault(Locale.FRANCE)
        assertEquals("json", GameItem.fromGameDir(dir).titleName)
        File(dir, "sce_sys/param.json").writeText("{broken")
        // A file that does not parse loses the titleId as well, which also falls back to the
        // folder name.
        assertEquals(listOf("json", "json"), GameItem.fromGameDir(dir).let { listOf(it.titleId, it.titleName) })
    }

    @Test
    fun scanKeepsGameFoldersAndExecutablesOnly() {
        // Only b has an eboot.bin; no-eboot is a bare folder and notes.txt is no executable, so
        // two items come back, the loose file titled by its file name.
        folderGame(root, "b", "CUSA00002", "beta")
        File(root, "no-eboot").mkdirs()
        File(root, "Alpha.SELF").writeBytes(ELF)
        File(root, "notes.txt").writeText("not a game")
        assertEquals(listOf("Alpha.SELF", "beta"), GameItem.scan(root).map { it.titleName })
        // A folder that does not exist gives an empty list rather than an error.
        assertEquals(emptyList<GameItem>(), GameItem.scan(File(root, "missing")))
    }

    @Test
    fun unrealEngineTitlesAreToldByTheirMarkers() {
        // A trailing slash marks a marker that is created as a folder; both cases of the engine
        // folder name are tried.
        for (marker in listOf("ue4commandline.txt", "uecommandline.txt", "engine/", "Engine/")) {
            val dir = File(root, "ue-$marker").apply { mkdirs() }
            if (marker.endsWith("/")) File(dir, marker).mkdirs() else File(dir, marker).writeText("-")
            assertTrue(marker, GameItem.isUnrealDir(dir))
        }
        assertEquals(false, GameItem.isUnrealDir(File(root, "plain").apply { mkdirs() }))
    }
}
