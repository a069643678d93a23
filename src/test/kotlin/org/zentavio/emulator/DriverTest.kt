/*
 * Drives MainActivity's graphics settings under Robolectric to check how GPU driver packages are
 * imported, chosen, deleted and downloaded. The chosen driver is read back through Settings and
 * GpuDrivers. Packages are zips built in memory and handed to the picker as content URIs.
 * Downloads come from a ReleaseServer that serves release folders written under a temporary
 * directory. setUp points DriverCatalog at that server through a system property, and tearDown
 * restores the earlier value, then closes the server and the activities.
 */
package org.zentavio.emulator

import android.app.Activity
import android.content.Context
import android.view.KeyEvent
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import org.zentavio.stubs.ReleaseServer

/** GPU drivers: import from a picked zip, choose, delete, and download from the release server. */
@RunWith(RobolectricTestRunner::class)
class DriverTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val releases = RuntimeEnvironment.getTempDirectory().create("releases").toFile()
    private val server = ReleaseServer(releases)
    /**
     * Read when the instance is built, before setUp overwrites the property with the server's URL,
     * so tearDown can put back whatever was there.
     */
    private val api = System.getProperty(DriverCatalog.API_PROPERTY)

    @Before
    fun setUp() {
        setUpDevice()
        System.setProperty(DriverCatalog.API_PROPERTY, server.url)
    }

    @After
    fun tearDown() {
        closeActivities()
        restoreReleasesApi(api)
        server.close()
    }

    /**
     * Closing the ZipOutputStream through use writes the zip's central directory, and the bytes
     * are taken only after that, so each package is a complete archive; entries keep the given
     * order and paths.
     */
    private fun zip(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            for ((name, text) in entries) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
            }
        }
    }.toByteArray()

    /**
     * Waits for the home screen's "Open executable" before tapping Settings, then for "Import
     * driver", so the driver rows exist before the test acts on them.
     */
    private fun openGraphicsSettings(): Activity {
        val activity = launch(MainActivity::class.java).get()
        awaitText(activity, "Open executable")
        tap(activity, "Settings")
        awaitText(activity, "Import driver")
        return activity
    }

    /**
     * The awaited message is the only check here, and it serves for both success and failure
     * results.
     */
    private fun import(activity: Activity, zip: ByteArray, message: String) {
        tap(activity, "Import driver")
        pick(activity, contentUri("driver.zip", zip))
        awaitText(activity, message)
    }

    @Test
    fun importedDriversAreChosenAndDeleted() {
        val activity = openGraphicsSettings()
        import(activity, zip(
            "meta.json" to """{"name":"Turnip","driverVersion":"24.1","libraryName":"libvulkan_freedreno.so"}""",
            "lib/libvulkan_freedreno.so" to "so",
            "docs/readme.txt" to "read me",
        ), "Installed and selected Turnip 24.1")
        // With meta.json the id joins name and driverVersion with an underscore: Turnip and 24.1
        // give Turnip_24.1.
        assertEquals("Turnip_24.1", Settings(context).gpuDriver())
        import(activity, zip("libvulkan_adreno.so" to "so"), "Installed and selected libvulkan_adreno")
        // Without meta.json the id is the library's file name without .so.
        assertEquals("libvulkan_adreno", Settings(context).gpuDriver())

        import(activity, zip("readme.txt" to "no library"),
            "Driver import failed: The package holds no driver library (.so).")
        import(activity, zip("meta.json" to """{"libraryName":"libmissing.so"}""", "other.so" to "so"),
            "Driver import failed: The driver library libmissing.so is missing from the package.")
        import(activity, zip("meta.json" to """{"libraryName":"../evil.so"}""", "evil.so" to "so"),
            "Driver import failed: The driver library ../evil.so is missing from the package.")
        // None of the three failed imports changes the selection: a zip with no .so, a meta.json
        // naming an absent library, and a library name leading out of the package, which is
        // reported as missing.
        assertEquals("libvulkan_adreno", Settings(context).gpuDriver())

        // The installed drivers and the system one, in turn.
        tap(activity, "GPU driver")
        // Each tap on the row moves the choice on: from libvulkan_adreno to the system driver
        // (empty id), then to Turnip_24.1.
        assertEquals("", Settings(context).gpuDriver())
        awaitText(activity, "‹  System driver  ›")
        tap(activity, "GPU driver")
        assertEquals("Turnip_24.1", Settings(context).gpuDriver())

        tap(activity, "Delete Turnip 24.1")
        // Deleting the selected driver falls back to the system driver and drops it from the
        // installed list.
        assertEquals("", Settings(context).gpuDriver())
        assertEquals(listOf("libvulkan_adreno"), GpuDrivers.list(context).map { it.id })
        awaitNoText(activity, "Delete Turnip 24.1")

        // A name of dots gets a folder of its own; the app's other files stay.
        val other = File(context.filesDir, "other.txt").apply { writeText("kept") }
        import(activity, zip("meta.json" to """{"name":"..","libraryName":"libdots.so"}""", "libdots.so" to "so"),
            "Installed and selected ..")
        // The name .. becomes the id _, and the file placed beside the driver folders in filesDir
        // survives the import.
        assertEquals(listOf("_", "libvulkan_adreno"), GpuDrivers.list(context).map { it.id }.sorted())
        assertTrue(other.isFile)
    }

    /**
     * Writes one release as the folder repo/tag, holding release.properties (name "PanVK tag",
     * publish time, draft flag) and the asset files.
     */
    private fun release(repo: String, tag: String, published: String, vararg assets: Pair<String, ByteArray>, draft: Boolean = false) {
        val dir = File(releases, "$repo/$tag").apply { mkdirs() }
        File(dir, "release.properties").writeText("name=PanVK $tag\npublished=$published\ndraft=$draft\n")
        for ((name, bytes) in assets) File(dir, name).writeBytes(bytes)
    }

    @Test
    fun downloadListsTheSocSourcesAndInstallsAPackage() {
        val repo = "driver-dev-i/panvk-kbase-android"
        val driver = zip("meta.json" to """{"name":"PanVK","driverVersion":"2","libraryName":"libvulkan_panfrost.so"}""",
            "libvulkan_panfrost.so" to "so")
        release(repo, "1", "2026-01-01T00:00:00Z", "panvk-1.adpkg.zip" to driver)
        release(repo, "2", "2026-03-01T00:00:00Z", "panvk-2.adpkg.zip" to driver, "notes.txt" to "x".toByteArray(),
            "panvk-2.zip" to driver)
        release(repo, "3", "2026-04-01T00:00:00Z", "panvk-3.adpkg.zip" to driver, draft = true)

        val activity = openGraphicsSettings()
        tap(activity, "Download drivers")
        // Not a Qualcomm SoC: the Mali sources.
        awaitText(activity, "PanVK G615 (Mali, Android 15+)")
        assertFalse(texts(activity).any { it.contains("Turnip") })
        awaitText(activity, "PanVK 2")
        // Release titles are short ("PanVK 2" has seven characters), so the length bound leaves
        // out the source label. The list must be newest first, without the draft tag 3.
        val listed = texts(activity).filter { it.startsWith("PanVK ") && it.length < 8 }
        assertEquals(listOf("PanVK 2", "PanVK 1"), listed)
        assertTrue(texts(activity).any { it.startsWith("panvk-2.adpkg.zip · 2026-03-01") })

        // This key sequence ends on the release PanVK 2, whose package A then installs as PanVK_2.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        press(activity, KeyEvent.KEYCODE_DPAD_UP)
        press(activity, KeyEvent.KEYCODE_BUTTON_A)
        awaitText(activity, "Installed and selected PanVK 2")
        assertEquals("PanVK_2", Settings(context).gpuDriver())

        // The next source has no releases on the server.
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT)
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        awaitText(activity, "Could not load the releases of this source.")
        closeActivities()

        // With the hardware reported as qcom, the source list switches to Turnip sources and shows
        // no Mali entry.
        ShadowBuild.setHardware("qcom")
        val qualcomm = openGraphicsSettings()
        tap(qualcomm, "Download drivers")
        awaitText(qualcomm, "Lemon-Ade Turnip")
        assertFalse(texts(qualcomm).any { it.contains("Mali") })
    }

    @Test
    fun downloadReportsProgressToTheEndAndFailsOnAMissingAsset() {
        // The counting byte pattern lets the content comparison catch shifted or dropped bytes.
        val bytes = ByteArray(200_000) { it.toByte() }
        release("o/r", "1", "2026-01-01T00:00:00Z", "big.bin" to bytes)
        val file = File(context.cacheDir, "big.bin")
        val progress = mutableListOf<Float>()
        DriverCatalog.download("${server.url}/download/o/r/1/big.bin", file, 0L) { progress += it }
        assertTrue(bytes.contentEquals(file.readBytes()))
        // A list equal to its sorted copy means progress never went backwards; the last value must
        // be exactly 1.
        assertEquals(progress.sorted(), progress)
        assertEquals(1f, progress.last())
        // An asset the server lacks makes download throw.
        assertTrue(runCatching { DriverCatalog.download("${server.url}/download/o/r/1/none.bin", file, 0L) {} }.isFailure)
    }
}
