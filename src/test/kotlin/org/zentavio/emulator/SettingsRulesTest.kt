/*
 * Calls Settings directly, without the screens. It checks how values resolve for a title, how
 * library folders are stored and how the device locale becomes a console language value. Each
 * Settings built here reads the same shared preferences, so a new instance shows what was
 * persisted. tearDown restores the default locale and closes activities before the next test.
 */
package org.zentavio.emulator

import android.content.Context
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the stored settings follow: what applies to a title, library folders, the console language. */
@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val locale = Locale.getDefault()

    /** Settings are Compose state: their writes are applied on the main looper, which must run before the next test. */
    @After
    fun tearDown() {
        Locale.setDefault(locale)
        closeActivities()
    }

    @Test
    fun effectiveOptionPrefersTheGameThenTheUnrealResolutionThenTheGlobalValue() {
        val settings = Settings(context)
        // The global 750 applies to a title with no value of its own; unreal = true swaps in the
        // UE resolution, 250.
        settings.updateCoreOption(CoreOption.ResolutionScale, 750)
        assertEquals(750L, settings.effectiveOption("T", CoreOption.ResolutionScale))
        assertEquals(250L, settings.effectiveOption("T", CoreOption.ResolutionScale, unreal = true))
        // The UE value is for the resolution only.
        assertEquals(1000L, settings.effectiveOption("T", CoreOption.ShadowScale, unreal = true))
        // A per-game value outranks the UE resolution, so 500 wins even with unreal = true.
        settings.updateGameOption("T", CoreOption.ResolutionScale, 500)
        assertEquals(500L, settings.effectiveOption("T", CoreOption.ResolutionScale, unreal = true))
        settings.updateGpuDriver("global")
        // Title T has its own driver; U has none and gets the global one.
        settings.updateGameGpuDriver("T", "own")
        assertEquals(listOf("own", "global"), listOf(settings.effectiveGpuDriver("T"), settings.effectiveGpuDriver("U")))
    }

    @Test
    fun libraryFoldersNeverRepeatAndTheLastOneStays() {
        // Blank entries in library_paths count as no folders, so the older library_path key
        // supplies /old.
        prefs().edit().putString("library_paths", "\n \n").putString("library_path", "/old").commit()
        val settings = Settings(context)
        assertEquals(listOf("/old"), settings.libraryPaths)
        // The second add is a duplicate and is ignored; /old is removed, but removing /new is
        // refused because it is the last.
        settings.addLibraryPath("/new")
        settings.addLibraryPath("/new")
        settings.removeLibraryPath("/old")
        settings.removeLibraryPath("/new")
        // A new Settings rereads the stored list, which shows the result was persisted.
        assertEquals(listOf("/new"), Settings(context).libraryPaths)
    }

    @Test
    fun deviceLanguageMapsRegionsAndScriptsToConsoleLanguages() {
        val expected = mapOf(
            "en-US" to 1L, "en-GB" to 18L, "fr-CA" to 22L, "es" to 3L, "es-MX" to 20L, "pt-BR" to 17L,
            "pt-PT" to 7L, "zh-CN" to 11L, "zh-TW" to 10L, "zh-Hant-CN" to 10L, "nb-NO" to 15L,
            "in-ID" to 29L, "sw-KE" to 1L,
        )
        for ((tag, value) in expected) {
            Locale.setDefault(Locale.forLanguageTag(tag))
            assertEquals(tag, value, deviceConsoleLanguage())
        }
    }
}
