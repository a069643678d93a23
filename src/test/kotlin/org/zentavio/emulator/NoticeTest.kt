/*
 * Checks the dialogs MainActivity shows over home: the update offer, What's New after a version
 * change, the support request and the last game's crash report. setUp points the releases API
 * property at a local ReleaseServer, which serves releases written under a temporary folder: one
 * published, one prerelease and one draft. The installed version is 1.0.0, so only the published
 * release can be offered. tearDown closes the activities, restores the property and closes the
 * server, in that order.
 */
package org.zentavio.emulator

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.zentavio.stubs.ReleaseServer

/** The dialogs over the home screen: update, What's New, support and the last game's crash. */
@RunWith(RobolectricTestRunner::class)
class NoticeTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val releases = RuntimeEnvironment.getTempDirectory().create("releases").toFile()
    private val server = ReleaseServer(releases)
    /**
     * The property's value before the test, which tearDown restores so that other tests keep their
     * own endpoint.
     */
    private val api = System.getProperty(DriverCatalog.API_PROPERTY)
    private val apk = "APK bytes".toByteArray()

    @Before
    fun setUp() {
        setUpDevice()
        System.setProperty(DriverCatalog.API_PROPERTY, server.url)
        // The prerelease and the draft carry higher tags, so the checks below show that their
        // flags keep them out.
        release("v1.1.0", "2026-02-01T00:00:00Z", "name=ZentaVio 1.1.0\nnotes=Faster shaders")
        release("v2.0.0-beta", "2026-03-01T00:00:00Z", "prerelease=true")
        release("v3.0.0", "2026-04-01T00:00:00Z", "draft=true")
    }

    @After
    fun tearDown() {
        closeActivities()
        restoreReleasesApi(api)
        server.close()
    }

    /**
     * Writes release.properties with the publish time followed by the extra lines in meta, and an
     * APK named after the tag that holds the apk bytes.
     */
    private fun release(tag: String, published: String, meta: String) {
        val dir = File(releases, "Alex-Example/ZentaVio/$tag").apply { mkdirs() }
        File(dir, "release.properties").writeText("published=$published\n$meta\n")
        File(dir, "ZentaVio-$tag.apk").writeBytes(apk)
    }

    /**
     * Waits for the Open executable button, so home is composed before any dialog is looked for.
     */
    private fun home(): Activity = launch(MainActivity::class.java).get().also { awaitText(it, "Open executable") }

    /** Gives the dialog in question time to show, then checks that it did not. */
    private fun assertNoDialog(activity: Activity, title: String) {
        // Forty rounds of idling the main looper and sleeping give background work a chance to
        // show the dialog before its absence is asserted.
        repeat(40) { idle(50); Thread.sleep(25) }
        assertFalse(title in texts(activity))
    }

    @Test
    fun updateDownloadsAsksForPermissionAndInstalls() {
        val activity = home()
        awaitText(activity, "Update available")
        awaitText(activity, "ZentaVio 1.1.0 is available (installed: 1.0.0)")
        awaitText(activity, "Faster shaders")
        startedActivities(activity, 0)
        tap(activity, "Download")
        awaitText(activity, "Allow installing from this app, then tap Install again.")
        // Installs are not yet allowed, so Download stores the APK under the cache and opens the
        // system page for this package's install permission.
        val permission = startedActivities(activity).single()
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.action)
        assertEquals("package:${context.packageName}", permission.dataString)
        assertTrue(apk.contentEquals(File(context.cacheDir, "updates/update.apk").readBytes()))

        // Allowing installs on the shadow package manager lets the next Install go straight to the
        // installer.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        tap(activity, "Install")
        val install = startedActivities(activity).single()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is handed to the installer through a content URI under the app's updates
        // authority, with read access granted on the intent.
        assertEquals("content://${context.packageName}.updates/updates/update.apk", install.dataString)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        awaitNoText(activity, "Allow installing from this app, then tap Install again.")
    }

    @Test
    fun updateCheckWantsANewerPublishedReleaseWithAnApk() = runBlocking {
        // Only v1.1.0 qualifies; the higher prerelease and draft tags are passed over.
        assertEquals("v1.1.0", Updater.checkForUpdate("1.0.0")?.tag)
        // Versions compare by their numbers, not as text.
        assertNull(Updater.checkForUpdate("1.1.0"))
        // 1.10.0 has minor number 10, above the release's 1, so nothing is newer.
        assertNull(Updater.checkForUpdate("1.10.0"))
        val newer = File(releases, "Alex-Example/ZentaVio/v1.2.0").apply { mkdirs() }
        File(newer, "release.properties").writeText("published=2026-02-15T00:00:00Z\n")
        File(newer, "notes.txt").writeText("no apk in this one")
        // v1.2.0 is newer and published but has no APK; the result is null, with no fallback to
        // v1.1.0.
        assertNull(Updater.checkForUpdate("1.0.0"))
        System.setProperty(DriverCatalog.API_PROPERTY, "http://127.0.0.1:1")
        // When the request cannot connect, the check returns null instead of throwing.
        assertNull(Updater.checkForUpdate("1.0.0"))
    }

    @Test
    fun laterSkipAndTheOffSwitch() {
        // Later only closes the dialog, so the next launch offers the update again; there, Skip
        // stores the tag.
        tap(home(), "Later")
        closeActivities()
        val second = home()
        tap(second, "Skip this version")
        assertEquals("v1.1.0", Settings(context).skippedRelease)
        closeActivities()
        assertNoDialog(home(), "Update available")
        closeActivities()

        // With the skipped tag cleared, only the disabled update_checks switch keeps the dialog
        // away here.
        prefs().edit().putString("skipped_release", "").putBoolean("update_checks", false).commit()
        assertNoDialog(home(), "Update available")
    }

    @Test
    fun failedDownloadOffersRetry() {
        val activity = home()
        awaitText(activity, "Update available")
        File(releases, "Alex-Example/ZentaVio/v1.1.0/ZentaVio-v1.1.0.apk").delete()
        tap(activity, "Download")
        awaitText(activity, "The download failed.")
        awaitText(activity, "Retry")
    }

    @Test
    fun whatsNewShowsOnceAfterAVersionChangeButNotOnAFreshInstall() {
        // Update checks are off so that the update dialog cannot cover What's New; a fresh install
        // has no stored version, so none shows and 1.0.0 is recorded.
        prefs().edit().putBoolean("update_checks", false).commit()
        assertNoDialog(home(), "What's new in 1.0.0")
        closeActivities()
        assertEquals("1.0.0", Settings(context).lastSeenVersion)

        // A stored older version makes 1.0.0 a change, so the notes show once and then not again.
        prefs().edit().putString("last_seen_version", "0.9.0").commit()
        val updated = home()
        awaitText(updated, "What's new in 1.0.0")
        awaitText(updated, "Per-game options and shader cache clearing")
        tap(updated, "Close")
        awaitNoText(updated, "What's new in 1.0.0")
        closeActivities()
        assertNoDialog(home(), "What's new in 1.0.0")
    }

    @Test
    fun supportShowsEveryTenthLaunchAndEachLinkOpensAndClosesIt() {
        // Update checks are off and 1.0.0 is already seen, so only the support dialog can appear.
        prefs().edit().putBoolean("update_checks", false).putString("last_seen_version", "1.0.0").commit()
        for ((button, link) in listOf(
            "Discord" to "https://discord.example/zentavio",
            "Ko-fi" to "https://ko-fi.example/zentavio",
            "Buy Me a Coffee" to "https://buymeacoffee.example/zentavio",
        )) {
            // A stored count of 9 makes the next launch the tenth, the one that asks for support.
            prefs().edit().putInt("launch_count", 9).commit()
            val activity = home()
            awaitText(activity, "Support ZentaVio")
            startedActivities(activity, 0)
            tap(activity, button)
            assertEquals(link, startedActivities(activity).single().dataString)
            awaitNoText(activity, "Support ZentaVio")
            closeActivities()
        }
        // The count stays where the last launch left it, so this launch is not a tenth one.
        assertNoDialog(home(), "Support ZentaVio")
    }

    @Test
    fun crashDialogFromTheLastGameSavesTheLogAndCloses() {
        prefs().edit().putBoolean("update_checks", false).commit()
        // The saved log is expected to be exactly the text of the file named by ZENTAVIO_LOGCAT.
        File(System.getenv("ZENTAVIO_LOGCAT")).writeText("device log\n")
        // An error file written by a game brings up the dialog on the next home launch, and
        // reading it deletes the file.
        val error = GameActivity.errorFile(context).apply { writeText("Core crashed: SIGSEGV\n") }
        val activity = home()
        awaitText(activity, "The last game stopped with an error")
        awaitText(activity, "Core crashed: SIGSEGV")
        assertFalse(error.exists())
        // Confirm runs the selected button, Save log first.
        press(activity, KeyEvent.KEYCODE_BUTTON_A)
        val saved = texts(activity).first { it.startsWith("Log saved in:\n") }.removePrefix("Log saved in:\n")
        assertEquals("device log\n", File(saved).readText())
        // Left then Confirm picks the other button, which closes the dialog.
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT)
        press(activity, KeyEvent.KEYCODE_BUTTON_A)
        awaitNoText(activity, "The last game stopped with an error")
        closeActivities()

        // Back closes too; a log that cannot be written says so.
        val blocker = File(context.cacheDir, "blocker").apply { writeText("a file, not a folder") }
        // The library path lies under a plain file, so no logs folder can be created there and
        // saving fails.
        prefs().edit().putString("library_paths", File(blocker, "library").path).commit()
        error.writeText("Core crashed again")
        val again = home()
        tap(again, "Save log")
        // The failure text stands where the path would.
        awaitText(again, "Log saved in:\nCould not save the log")
        press(again, KeyEvent.KEYCODE_BACK)
        awaitNoText(again, "The last game stopped with an error")
        closeActivities()

        // Whitespace-only error text shows no dialog, yet the file is still removed.
        error.writeText("  \n")
        assertNoDialog(home(), "The last game stopped with an error")
        assertFalse(error.exists())
    }
}
