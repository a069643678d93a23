/*
 * Checks how MainActivity builds its game list from the library folders kept in settings. Each
 * folder is scanned once, games are sorted by title, and Refresh picks up games added later. It
 * also covers the message for an empty library, and the Folders page, where folders are added
 * through the system document picker and removed with a tap. setUp prepares the device before each
 * test and tearDown closes the activities. settings() writes a raw value into the preference file
 * that Settings reads.
 */
package org.zentavio.emulator

import android.content.Context
import android.os.Environment
import android.provider.DocumentsContract
import android.view.KeyEvent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val storage: File get() = Environment.getExternalStorageDirectory()

    @After
    fun tearDown() = closeActivities()

    @Before
    fun setUp() = setUpDevice()

    @Test
    fun scansEveryFolderOnceSortedByTitleAndRefreshes() {
        val first = File(storage, "ZentaVio").apply { mkdirs() }
        val second = File(storage, "More").apply { mkdirs() }
        folderGame(first, "zeta", "CUSA00001", "Zeta Quest")
        // alpha is built by hand rather than with folderGame so that its version, 01.02, differs
        // and shows in its detail line.
        File(first, "alpha/sce_sys").mkdirs()
        File(first, "alpha/eboot.bin").writeBytes(ELF)
        File(first, "alpha/sce_sys/param.sfo").writeBytes(sfo("TITLE_ID" to "CUSA00002", "TITLE" to "Alpha Run", "APP_VER" to "01.02"))
        File(second, "demo.elf").writeBytes(ELF)
        // The same folder twice: its games must still show once.
        settings("library_paths", "${first.path}\n${second.path}\n${first.path}/")

        launch(MainActivity::class.java).let { controller ->
            val activity = controller.get()
            val titles = listOf("Alpha Run", "demo.elf", "Zeta Quest")
            awaitText(activity, "Zeta Quest")
            // demo.elf has no parameters, so its file name is its title, and it sorts between the
            // two folder games.
            assertEquals(titles, texts(activity).filter { it in titles }.take(3))
            awaitText(activity, "CUSA00002 · 01.02")

            // R1 moves to the Library view, which lays the games out as a grid.
            press(activity, KeyEvent.KEYCODE_BUTTON_R1)
            awaitText(activity, "Library")
            // Each grid tile shows its title twice: on the placeholder and under the tile.
            assertEquals(titles.flatMap { listOf(it, it) }, texts(activity).filter { it in titles })

            folderGame(second, "beta", "CUSA00003", "Beta Blast")
            // beta is written after the first scan, so it appears only once Refresh rescans the
            // folders.
            tap(activity, "Refresh")
            awaitText(activity, "Beta Blast")
            assertEquals(listOf("Alpha Run", "Beta Blast", "demo.elf", "Zeta Quest"),
                texts(activity).filter { it in titles + "Beta Blast" }.distinct())
        }
    }

    @Test
    fun emptyLibraryNamesItsFolder() {
        val activity = launch(MainActivity::class.java).get()
        awaitText(activity, "No games found")
        // The message names the default folder even though that folder was never created.
        awaitText(activity, "Put game folders or .elf files in ${File(storage, "ZentaVio").absolutePath}, then refresh.")
    }

    @Test
    fun foldersAreAddedThroughThePickerAndRemovedButTheLast() {
        val main = File(storage, "ZentaVio").apply { mkdirs() }
        // Only the folder added below holds a game, so seeing Beta Blast on home proves the added
        // folder is scanned.
        folderGame(File(storage, "Games/More"), "beta", "CUSA00003", "Beta Blast")
        val activity = launch(MainActivity::class.java).get()
        tap(activity, "Settings")
        tap(activity, "Folders")
        awaitText(activity, "Library folder")
        tap(activity, "Add folder")
        // A tree URI on the primary external storage volume, which has to become the file path
        // storage/Games/More.
        pick(activity, DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Games/More"))
        val added = File(storage, "Games/More").absolutePath
        assertEquals(listOf(main.absolutePath, added), Settings(context).libraryPaths)
        // Back leaves the items, then the settings.
        press(activity, KeyEvent.KEYCODE_BUTTON_B)
        press(activity, KeyEvent.KEYCODE_BUTTON_B)
        awaitText(activity, "Beta Blast")
        tap(activity, "Settings")
        tap(activity, "Folders")

        // A tap on a listed folder removes it while another folder remains.
        tap(activity, main.absolutePath)
        assertEquals(listOf(added), Settings(context).libraryPaths)
        awaitText(activity, "Library folder")
        // The last folder has no action: a tap leaves it.
        tap(activity, added)
        assertEquals(listOf(added), Settings(context).libraryPaths)
    }

    private fun settings(key: String, value: String) =
        context.getSharedPreferences("zentavio", Context.MODE_PRIVATE).edit().putString(key, value).commit()
}
