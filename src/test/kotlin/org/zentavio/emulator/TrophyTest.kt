/*
 * Runs the app's trophy screen for one folder game. The game has a four-trophy package and one
 * unlock file written before each test. Each test launches MainActivity, taps "Trophies" and then
 * reads the Compose semantics texts or the intents the activity started. Activities are closed
 * after each test so that queued main-thread work does not carry into the next one.
 */
package org.zentavio.emulator

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A game's trophy list from its trophy package and unlock files, and the shared trophy card. */
@RunWith(RobolectricTestRunner::class)
class TrophyTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, because property initializers run before setUp, and
     * setUpDevice only then points external storage at a fresh folder.
     */
    private val library get() = File(Environment.getExternalStorageDirectory(), "ZentaVio")

    @Before
    fun setUp() {
        // Must run before the game folder is written, so that the folder lands in this test's
        // storage volume.
        setUpDevice()
        val game = folderGame(library, "alpha", "CUSA00001", "Alpha Run")
        File(game, "sce_sys/trophy2").mkdirs()
        File(game, "sce_sys/trophy2/trophy00.ucp").writeBytes(trophyPackage(alphaTrophies()))
        // Trophies 1 and 3 unlocked, 3 the later; ticks are microseconds since 0001-01-01.
        val epoch = 62_135_596_800_000_000L
        File(context.filesDir, "_Trophies/CUSA00001").mkdirs()
        // The file name ends in _0, so these unlocks count for service 0.
        File(context.filesDir, "_Trophies/CUSA00001/trophies_player_0.json").writeText(
            """{"unlockedTrophies":[1,3],"unlockedAt":{"1":${epoch + 1_700_000_000_000_000L},"3":${epoch + 1_750_000_000_000_000L}}}""",
        )
    }

    @After
    fun tearDown() = closeActivities()

    /**
     * An 8×8 PNG filled with one colour. It is big enough for BitmapFactory to decode as a real
     * trophy icon.
     */
    private fun icon(color: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * Trophies 2 and 3 are hidden. Icons are named trop0000.png to trop0003.png, and their red
     * value rises by 40 per id.
     */
    private fun alphaTrophies() = listOf(
        "tropconf.json" to """{"defaultLanguage":"en-US","trophies":[{"id":0,"grade":"P"},{"id":1,"grade":"G"},
            {"id":2,"grade":"B","hidden":true},{"id":3,"grade":"S","hidden":true}]}""".toByteArray(),
        "tropmeta_en-US.json" to """{"metadata":{"titleMetadata":{"name":"Alpha Trophies"},"trophyMetadata":[
            {"id":0,"name":"All done","detail":"Earn every trophy"},{"id":1,"name":"Boss down","detail":"Beat the boss"},
            {"id":2,"name":"Secret room","detail":"Find the room"},{"id":3,"name":"Secret ending","detail":"See it"}]}}""".toByteArray(),
    ) + (0..3).map { String.format("trop%04d.png", it) to icon(Color.rgb(40 * it, 90, 200)) }

    private fun openTrophies(): Activity {
        val activity = launch(MainActivity::class.java).get()
        tap(activity, "Trophies")
        awaitText(activity, "Alpha Trophies")
        return activity
    }

    @Test
    fun listsTrophiesUnlockedFirstWithHiddenOnesMasked() {
        val activity = openTrophies()
        awaitText(activity, "2 of 4 trophies (50%)")
        // The unlocked trophies come first, the later unlock (3) before 1. Then come the locked
        // ones: 0 shows its name, and hidden 2 shows "Hidden trophy". "Secret room" is added to
        // the filter only to prove that it never appears.
        val names = listOf("Secret ending", "Boss down", "All done", "Hidden trophy")
        assertEquals(names, texts(activity).filter { it in names + "Secret room" })
        assertTrue("Keep playing to reveal it." in texts(activity))
        assertEquals(2, texts(activity).count { it.startsWith("Unlocked ") })
        for (grade in listOf("Platinum", "Gold", "Silver", "Bronze")) assertTrue(grade in texts(activity))
        // The unlocked and total counts per grade, in the order Platinum, Gold, Silver, Bronze:
        // only trophy 1 (Gold) and trophy 3 (Silver) are unlocked.
        assertEquals(listOf("0 / 1", "1 / 1", "1 / 1", "0 / 1"), texts(activity).filter { it.matches(Regex("\\d / \\d")) })
        // Every icon loads but the hidden locked trophy's, which keeps its "?".
        waitUntil("icons") { texts(activity).count { it == "?" } == 1 }
    }

    @Test
    fun unreadablePackageShowsNoTrophies() {
        // Replaces the package written in setUp, so the screen reads a file that is not a trophy
        // package.
        File(library, "alpha/sce_sys/trophy2/trophy00.ucp").writeText("not a trophy package")
        val activity = launch(MainActivity::class.java).get()
        tap(activity, "Trophies")
        awaitText(activity, "This game has no trophies.")
    }

    @Test
    fun shareRendersTheCardAndOpensTheShareSheet() {
        val activity = openTrophies()
        // A count of 0 drains the intents started so far, so that the next call returns only what
        // Share starts.
        startedActivities(activity, 0)
        tap(activity, "Share")
        val chooser = startedActivities(activity).single()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        assertEquals("Alpha Trophies: 2 of 4 trophies", send.getStringExtra(Intent.EXTRA_TEXT))
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The card is written to the cache's share/ folder under the title id and exposed through
        // the app's ".updates" FileProvider authority, as contentUri does.
        assertEquals("content://${context.packageName}.updates/share/trophies-CUSA00001.png", uri.toString())
        val card = context.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        assertEquals(1200 to 630, card.width to card.height)
    }
}
