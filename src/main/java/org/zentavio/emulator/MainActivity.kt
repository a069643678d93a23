package org.zentavio.emulator

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.OpenableColumns
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zentavio.emulator.model.GameItem
import org.zentavio.emulator.ui.NavKey
import org.zentavio.emulator.ui.OnNavKey
import org.zentavio.emulator.ui.components.SupportDialog
import org.zentavio.emulator.ui.components.UpdateDialog
import org.zentavio.emulator.ui.components.WhatsNewDialog
import org.zentavio.emulator.ui.screens.HomeScreen
import org.zentavio.emulator.ui.theme.Capy
import org.zentavio.emulator.ui.theme.CapyPS5Theme

/**
 * Main entry point: loads settings, asks for all-files access, kicks off the background update check,
 * handles deep launches and log export, and renders the [HomeScreen] with its dialogs.
 */
class MainActivity : CapyActivity() {

    lateinit var settings: Settings

    /** Re-scan the library when this changes (bumped on resume and by refresh). */
    var storageCheck by mutableIntStateOf(0)
        private set
    /** A crash report from the last session, shown as a dialog until dismissed. */
    var lastError by mutableStateOf<String?>(null)
    /** A newer release found by the background check, shown as a dialog until dismissed/skipped. */
    var update by mutableStateOf<Release?>(null)
    /** Show the "support the project" nudge (every [SUPPORT_EVERY] launches). */
    var showSupport by mutableStateOf(false)
    /** Show the "What's New" changelog (once after the installed version changes, not on a fresh install). */
    var showWhatsNew by mutableStateOf(false)

    private companion object {
        /** Show the support-the-project nudge every Nth launch. */
        const val SUPPORT_EVERY = 10
    }

    /** The settings library dir; logs are written under it. */
    private val libraryDir: File get() = File(settings.libraryPath)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = Settings(this)
        if (!Environment.isExternalStorageManager()) {
            // runCatching covers devices where no activity handles this settings intent.
            runCatching {
                startActivity(Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    .setData(Uri.parse("package:$packageName")))
            }
        } else {
            // Create the library dir up front if it isn't there yet.
            if (!libraryDir.exists()) runCatching { libraryDir.mkdirs() }
        }
        val versionText = Updater.versionText(this)
        val installedVersion = Updater.installedVersion(this)
        // This runs only on a fresh creation, not on recreation, so a launch is counted once, the
        // version is recorded once and the update check is not repeated.
        if (savedInstanceState == null) {
            // Count launches and nudge to support the project every SUPPORT_EVERYth one.
            val launches = settings.countLaunch()
            // With SUPPORT_EVERY of 10, launches 10, 20, 30 show the nudge.
            showSupport = launches % SUPPORT_EVERY == 0
            // Show "What's New" once when the installed version differs from the one last seen, but not on a
            // fresh install (empty lastSeenVersion on the first launch). Then record the current version.
            val prev = settings.lastSeenVersion
            // With an empty recorded version, a launch count of 1 means a fresh install and hides
            // the dialog. A count of 2 or more still shows it.
            showWhatsNew = prev != installedVersion && (prev.isNotEmpty() || launches > 1)
            settings.lastSeenVersion = installedVersion
            // Background update check; a release the user chose to skip isn't offered.
            if (settings.updateChecks) lifecycleScope.launch {
                // A null result or a release whose tag matches the skipped one leaves update null
                // and shows no dialog.
                update = Updater.checkForUpdate(installedVersion)?.takeIf { it.tag != settings.skippedRelease }
            }
        }

        // Deep launch from an intent: boot the given game directly, once, not again on recreation.
        if (savedInstanceState == null) intent?.getStringExtra("launch_elf")?.takeIf { File(it).exists() }?.let { elf ->
            val gameDir = intent.getStringExtra("launch_dir") ?: File(elf).parent ?: ""
            // Without launch_dir, the game dir is the ELF's parent, or an empty path when it has
            // none.
            GameActivity.launch(this, GameItem.fromGameDir(File(gameDir), File(elf)))
        }

        setContent {
            CapyPS5Theme {
                val games = remember { mutableStateListOf<GameItem>() }
                // The scan reruns whenever the configured paths change or storageCheck is bumped
                // in onResume or by refresh.
                LaunchedEffect(settings.libraryPaths, storageCheck) {
                    withContext(Dispatchers.IO) { scanLibrary() }.let { games.clear(); games += it }
                }

                Box(Modifier.fillMaxSize()) {
                    HomeScreen(
                        games = games,
                        libraryPath = settings.libraryPath,
                        settings = settings,
                        versionText = versionText,
                        onLaunch = { GameActivity.launch(this@MainActivity, it) },
                        onImport = { path ->
                            lifecycleScope.launch {
                                // Reading a content URI can block, so both branches resolve off
                                // the main thread.
                                val resolved = withContext(Dispatchers.IO) {
                                    if (path.startsWith("content://")) copyUriToLocal(Uri.parse(path)) else File(path)
                                }
                                if (resolved != null && resolved.exists()) {
                                    val item = GameItem(
                                        "LOCAL",
                                        resolved.name,
                                        resolved.parent ?: filesDir.absolutePath,
                                        resolved.absolutePath,
                                    )
                                    // Only the in-memory list gets the imported item, so the next
                                    // rescan drops it unless it sits under a library path.
                                    games += item
                                    GameActivity.launch(this@MainActivity, item)
                                }
                            }
                        },
                        onRefresh = { storageCheck++ },
                        onAddStorage = { settings.addLibraryPath(it) },
                        onClearShaderCache = ::clearShaderCache,
                        onSaveLog = ::saveLog,
                        dialogOpen = lastError != null || showWhatsNew || update != null || showSupport,
                    )

                    // These local copies let the delegated state values smart-cast to non-null
                    // inside the when branches.
                    val error = lastError
                    val rel = update
                    // Only one dialog is shown at a time, in the order crash, What's New, update,
                    // support. The later ones wait until the earlier ones are dismissed.
                    when {
                        error != null -> CrashDialog(error, saveLog = ::saveLog) { lastError = null }
                        showWhatsNew -> WhatsNewDialog(installedVersion) { showWhatsNew = false }
                        rel != null -> {
                            UpdateDialog(
                                release = rel,
                                installed = installedVersion,
                                onSkip = { settings.skippedRelease = rel.tag; update = null },
                                onClose = { update = null },
                            )
                        }
                        showSupport -> SupportDialog { showSupport = false }
                    }
                }
            }
        }
    }
    override fun onResume() {
        super.onResume()
        // Returning to the library: route input to the UI again.
        InputRouter.routeToUi = true
        // Re-scan on resume so games from a just-granted storage permission show up.
        if (Environment.isExternalStorageManager()) storageCheck++
        // Surface any crash report saved by GameActivity, then clear it so it isn't re-shown.
        val errFile = GameActivity.errorFile(this)
        if (errFile.exists()) {
            // A blank or unreadable report leaves no dialog. The file is deleted either way.
            lastError = runCatching { errFile.readText() }.getOrNull()?.takeIf { it.isNotBlank() }
            errFile.delete()
        }
    }

    /** Delete the compiled-pipeline (shader) cache: only <titleId>.bin, or every file when [titleId] is null.
     *  Returns a status string. */
    fun clearShaderCache(titleId: String?): String {
        val dir = File(filesDir, "_PipelineCache")
        // A missing cache dir yields null here, which is treated as empty and reported as the
        // empty-cache status.
        val targets = (dir.listFiles() ?: emptyArray()).filter {
            titleId == null || it.name == "$titleId.bin"
        }
        var removed = 0
        // Only successful deletes count, so the cleared status means at least one file went away.
        for (f in targets) if (f.delete()) removed++
        return getString(if (removed == 0) R.string.shader_cache_empty else R.string.shader_cache_cleared)
    }

    /** Scan every configured library location; returns the games without duplicate ELFs, sorted by title. */
    fun scanLibrary(): List<GameItem> {
        val all = settings.libraryPaths.flatMap { GameItem.scan(File(it)) }
        // distinctBy keeps the first entry found, in libraryPaths order. Titles are sorted
        // case-insensitively.
        return all.distinctBy { it.elfPath }.sortedBy { it.titleName.lowercase() }
    }

    /** Write the current logcat to libraryDir/logs/ and return its path (null on failure). */
    fun saveLog(): String? = runCatching {
        val dir = File(libraryDir, "logs"); dir.mkdirs()
        // Locale.US keeps the digits of the file name ASCII whatever the device locale is.
        val ts = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val out = File(dir, "zentavio-$ts.txt")
        val proc = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-v", "time"))
        // Drain the output before waitFor so the process can't stall on a full pipe. With -d,
        // logcat dumps the buffer and exits.
        proc.inputStream.use { st -> out.outputStream().use { st.copyTo(it) } }
        proc.waitFor()
        out.absolutePath
    }.getOrNull()

    /** Copy a document the user picked into app-private storage, keeping its display name,
     *  and return the local file (null on failure). */
    fun copyUriToLocal(uri: Uri): File? = try {
        // If the query fails or has no display-name column, the copy is named eboot.bin. A later
        // import with the same name overwrites it.
        val name = contentResolver.query(uri, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) c.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it != -1 }?.let { c.getString(it) }
            else null
        } ?: "eboot.bin"
        // Stream the copy so large files are never held in memory.
        val dir = File(filesDir, "imported").apply { mkdirs() }
        // Keep only the last path segment so the name can't point outside the import dir.
        File(dir, File(name).name).also { out ->
            contentResolver.openInputStream(uri)?.use { stream ->
                out.outputStream().use { stream.copyTo(it) }
            }
        }
    } catch (_: Exception) { null }
}

@Composable
private fun CrashDialog(message: String, saveLog: () -> String?, onClose: () -> Unit) {
    var savedPath by remember { mutableStateOf<String?>(null) }
    var selected by remember { mutableIntStateOf(0) }
    val saveFailed = stringResource(R.string.log_save_failed)
    val saveLabel = stringResource(R.string.save_log)
    // Remembered so onSave keeps its identity; the rebuilt actions list then compares equal between
    // recompositions and onPadKey is not recreated.
    val onSave = remember(saveLog, saveFailed) {
        {
            // A null from saveLog means the save failed, so the failure text is shown in place of a
            // path.
            savedPath = saveLog() ?: saveFailed
        }
    }
    val closeLabel = stringResource(R.string.close)
    val actions = listOf(saveLabel to onSave, closeLabel to onClose)
    // Left/Right wrap around the action buttons
    val onPadKey = remember<(NavKey) -> Unit>(actions, onClose) {
        { key: NavKey ->
            when (key) {
                // Uses mod rather than % so stepping left from 0 wraps to the last button: (0 - 1).mod(2)
                // = 1, while -1 % 2 would give -1.
                NavKey.Left -> selected = (selected - 1).mod(actions.size)
                NavKey.Right -> selected = (selected + 1).mod(actions.size)
                NavKey.Confirm -> actions[selected].second()
                // Back always closes, whichever button is selected.
                NavKey.Back -> onClose()
                else -> Unit
            }
        }
    }
    OnNavKey(handler = onPadKey)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Capy.scrim),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .width(560.dp)
                .background(Capy.surface, RoundedCornerShape(16.dp))
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = stringResource(R.string.crash_title),
                style = MaterialTheme.typography.titleLarge,
                color = Capy.bad,
            )
            // Capped at 220dp and scrollable so a long message cannot push the buttons off the dialog.
            Text(
                text = message.trim(),
                modifier = Modifier
                    .heightIn(max = 220.dp)
                    .verticalScroll(rememberScrollState()),
                color = Capy.textSecondary,
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
            )
            savedPath?.let {
                Text(
                    text = stringResource(R.string.log_saved_in_multiline, it),
                    style = MaterialTheme.typography.bodySmall,
                    color = Capy.textPrimary,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                actions.forEachIndexed { index, (label, action) ->
                    val onClick = remember(index, action) {
                        {
                            // A click also moves the pad selection to this button, so later Left/Right steps
                            // start from it.
                            selected = index
                            action()
                        }
                    }
                    Text(
                        text = label,
                        modifier = Modifier
                            .background(
                                if (index == selected) Capy.accent else Capy.surfaceHigh,
                                RoundedCornerShape(50),
                            )
                            .clickable(onClick = onClick)
                            .padding(horizontal = 18.dp, vertical = 9.dp),
                        color = Color.White,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
    }
}
