package org.zentavio.emulator.ui.screens

import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.launch
import org.zentavio.emulator.R
import org.zentavio.emulator.Settings
import org.zentavio.emulator.Trophies
import org.zentavio.emulator.model.GameItem
import org.zentavio.emulator.ui.NavKey
import org.zentavio.emulator.ui.OnNavKey
import org.zentavio.emulator.ui.rememberImage
import org.zentavio.emulator.ui.theme.Capy

private const val GRID_COLUMNS = 6

/** The actions under the selected game, in the order Up/Down move through them. */
private enum class HomeAction(val label: Int) {
    Play(R.string.play),
    Options(R.string.game_options),
    Trophies(R.string.trophies),
}

/** Trophies is offered only for a game that has a trophy package. */
private fun homeActions(game: GameItem): List<HomeAction> =
    HomeAction.entries.filter { it != HomeAction.Trophies || Trophies.hasTrophies(game.directoryPath) }

/** Runs [action] for [game]: a launch goes through [pendingGame], game options open [showDialog]. */
private fun runHomeAction(
    action: HomeAction,
    game: GameItem,
    onNavigate: (Any?) -> Any?,
    showDialog: MutableState<Boolean>,
    pendingGame: MutableState<GameItem?>,
) {
    when (action) {
        HomeAction.Play -> pendingGame.value = game
        HomeAction.Options -> showDialog.value = true
        HomeAction.Trophies -> onNavigate(game)
    }
}

/**
 * Keys on the games tab for the selected [game]: Left/Right pick a game, Up/Down move between its
 * actions, Confirm runs the focused one; every other key goes to [onNavigate].
 */
internal fun handleNavKey(
    games: List<*>,
    game: GameItem,
    onNavigate: (Any?) -> Any?,
    selectedIndex: MutableIntState,
    focusedIndex: MutableIntState,
    showDialog: MutableState<Boolean>,
    pendingGame: MutableState<GameItem?>,
    key: NavKey,
): Any? = when (key) {
    NavKey.Left, NavKey.Right -> {
        val step = if (key == NavKey.Left) -1 else 1
        selectedIndex.intValue = (selectedIndex.intValue + step).coerceIn(0, games.lastIndex.coerceAtLeast(0))
        focusedIndex.intValue = 0
    }
    NavKey.Up, NavKey.Down -> {
        val step = if (key == NavKey.Up) -1 else 1
        focusedIndex.intValue = (focusedIndex.intValue + step).coerceIn(0, homeActions(game).lastIndex)
    }
    NavKey.Confirm -> homeActions(game).getOrNull(focusedIndex.intValue)
        ?.let { runHomeAction(it, game, onNavigate, showDialog, pendingGame) }
    else -> onNavigate(key)
}

/**
 * The file-system path of a folder picked in the document tree picker: the primary volume's
 * folders lie under the external storage directory, other volumes under /storage. Null for a
 * provider without paths.
 */
internal fun treeUriToPath(uri: Uri): String? {
    if (uri.authority != "com.android.externalstorage.documents") return null
    val id = runCatching { DocumentsContract.getTreeDocumentId(uri) }.getOrNull() ?: return null
    val volume = id.substringBefore(':')
    val root = if (volume == "primary") Environment.getExternalStorageDirectory() else File("/storage", volume)
    return File(root, id.substringAfter(':', "")).absolutePath
}

/**
 * The library: a games tab (the games row over the selected game's art, with its actions) and a
 * library tab (the grid), the pickers for executables, folders and drivers, and the sub-screens
 * opened from here (settings, game options, trophies). Pad keys drive it unless [dialogOpen].
 */
@Composable
fun HomeScreen(
    games: List<GameItem>,
    libraryPath: String,
    settings: Settings,
    versionText: String,
    onLaunch: (GameItem) -> Unit,
    onImport: (String) -> Unit,
    onRefresh: () -> Unit,
    onAddStorage: (String) -> Unit,
    onClearShaderCache: (String?) -> String?,
    onSaveLog: () -> String?,
    dialogOpen: Boolean,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var tab by remember { mutableIntStateOf(0) }
    val selectedIndex = remember { mutableIntStateOf(0) }
    val focusedIndex = remember { mutableIntStateOf(0) }
    val showOptions = remember { mutableStateOf(false) }
    val pendingGame = remember { mutableStateOf<GameItem?>(null) }
    var trophyGame by remember { mutableStateOf<GameItem?>(null) }
    var showSettings by remember { mutableStateOf(false) }
    var gpuDriverMessage by remember { mutableStateOf<String?>(null) }

    // A shorter library after a refresh pulls the selection back onto its last game.
    if (selectedIndex.intValue > games.lastIndex) selectedIndex.intValue = games.lastIndex.coerceAtLeast(0)
    val game = games.getOrNull(selectedIndex.intValue)

    // A launch chosen by key or tap runs once.
    LaunchedEffect(pendingGame.value) {
        pendingGame.value?.let { onLaunch(it); pendingGame.value = null }
    }

    val pickExecutable = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { onImport(it.toString()) }
    }
    val pickFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let(::treeUriToPath)?.let(onAddStorage)
    }
    val pickDriver = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { gpuDriverMessage = importGpuDriver(context, uri, settings) }
    }

    val onNavigate: (Any?) -> Any? = { target ->
        when (target) {
            is GameItem -> trophyGame = target
            NavKey.TabLeft -> tab = 0
            NavKey.TabRight -> tab = 1
            NavKey.Menu -> showSettings = true
            NavKey.Secondary -> onRefresh()
        }
    }
    val rowKeys = game?.let {
        GameKeyHandler(games, it, onNavigate, selectedIndex, focusedIndex, showOptions, pendingGame)
    }
    val subScreenOpen = showSettings || showOptions.value || trophyGame != null
    OnNavKey(enabled = !dialogOpen && !subScreenOpen) { key ->
        when {
            tab == 0 && rowKeys != null -> rowKeys(key)
            // The grid moves by one tile or one row; Confirm shows the game on the games tab.
            tab == 1 && game != null && key in listOf(NavKey.Left, NavKey.Right, NavKey.Up, NavKey.Down) -> {
                val step = when (key) {
                    NavKey.Left -> -1
                    NavKey.Right -> 1
                    NavKey.Up -> -GRID_COLUMNS
                    else -> GRID_COLUMNS
                }
                selectedIndex.intValue = (selectedIndex.intValue + step).coerceIn(0, games.lastIndex)
            }
            tab == 1 && game != null && key == NavKey.Confirm -> { focusedIndex.intValue = 0; tab = 0 }
            else -> onNavigate(key)
        }
    }

    val trophies = trophyGame
    when {
        showSettings -> SettingsScreen(
            settings = settings,
            versionText = versionText,
            onAddFolder = { pickFolder.launch(null) },
            onImportDriver = { pickDriver.launch(arrayOf("application/zip", "application/octet-stream")) },
            gpuDriverMessage = gpuDriverMessage,
            onClearShaderCache = { onClearShaderCache(null) },
            onSaveLog = onSaveLog,
            onClose = { showSettings = false },
        )
        showOptions.value && game != null -> GameOptionsScreen(game, settings, onClearShaderCache) {
            showOptions.value = false
        }
        trophies != null -> TrophyScreen(trophies) { trophyGame = null }
        else -> Box(Modifier.fillMaxSize().background(Capy.background)) {
            val art by rememberImage(game?.backgroundPath.takeIf { tab == 0 }, 1280)
            art?.let {
                Image(it, null, Modifier.fillMaxSize().alpha(0.35f), contentScale = ContentScale.Crop)
            }
            Column(Modifier.fillMaxSize().padding(horizontal = 28.dp, vertical = 20.dp)) {
                TopBar(
                    tab = tab,
                    onTab = { tab = it },
                    versionText = versionText,
                    onOpenExecutable = { pickExecutable.launch(arrayOf("*/*")) },
                    onRefresh = onRefresh,
                    onSettings = { showSettings = true },
                )
                Spacer(Modifier.height(18.dp))
                when {
                    game == null -> EmptyLibrary(libraryPath, Modifier.weight(1f))
                    tab == 0 -> GamesTab(games, game, selectedIndex, focusedIndex, Modifier.weight(1f)) {
                        runHomeAction(it, game, onNavigate, showOptions, pendingGame)
                    }
                    else -> {
                        val onSelect: (Int) -> Unit = { index ->
                            selectedIndex.intValue = index
                            focusedIndex.intValue = 0
                            tab = 0
                        }
                        val content = GameGridItemContent(games, selectedIndex.intValue, onSelect)
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(GRID_COLUMNS),
                            modifier = Modifier.weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                        ) {
                            items(games.size, contentType = GameGridContentTypeLambda(games)) { content(this, it) }
                        }
                    }
                }
                HintBar(
                    listOf(
                        "◀ ▶" to stringResource(R.string.hint_choose),
                        "Ⓐ" to stringResource(R.string.hint_accept),
                        "L1 R1" to stringResource(R.string.tabs),
                        "☰" to stringResource(R.string.settings),
                    ),
                    Modifier.padding(top = 12.dp),
                )
            }
        }
    }
}

@Composable
private fun TopBar(
    tab: Int,
    onTab: (Int) -> Unit,
    versionText: String,
    onOpenExecutable: () -> Unit,
    onRefresh: () -> Unit,
    onSettings: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        listOf(R.string.tab_games, R.string.tab_library).forEachIndexed { index, label ->
            Text(
                stringResource(label),
                modifier = Modifier
                    .clickable { onTab(index) }
                    .padding(end = 22.dp, top = 6.dp, bottom = 6.dp),
                color = if (index == tab) Capy.textPrimary else Capy.textMuted,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        Spacer(Modifier.weight(1f))
        Text(versionText, color = Capy.textMuted, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.size(14.dp))
        PillButton(stringResource(R.string.open_executable), Capy.surfaceHigh, onOpenExecutable)
        Icon(
            Icons.Outlined.Refresh,
            contentDescription = "Refresh",
            modifier = Modifier.clickable(onClick = onRefresh).padding(10.dp).size(22.dp),
            tint = Capy.textPrimary,
        )
        PillButton(stringResource(R.string.settings), Capy.surfaceHigh, onSettings)
    }
}

@Composable
private fun PillButton(label: String, background: Color, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier
            .padding(start = 8.dp)
            .background(background, RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        color = Color.White,
        style = MaterialTheme.typography.labelLarge,
    )
}

@Composable
private fun EmptyLibrary(libraryPath: String, modifier: Modifier) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(R.string.library_empty), style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.library_empty_desc, libraryPath),
            color = Capy.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** The games row, then the selected game's title, version and actions. */
@Composable
private fun GamesTab(
    games: List<GameItem>,
    game: GameItem,
    selectedIndex: MutableIntState,
    focusedIndex: MutableIntState,
    modifier: Modifier,
    onAction: (HomeAction) -> Unit,
) {
    val onSelect: (Int) -> Unit = { selectedIndex.intValue = it; focusedIndex.intValue = 0 }
    val content = GameRowItemContent(games, selectedIndex.intValue, onSelect)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        LazyRow(
            modifier = Modifier.height(136.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            items(games.size, contentType = GameRowContentTypeLambda(games)) { content(this, it) }
        }
        Spacer(Modifier.weight(1f))
        Text(game.titleName, style = MaterialTheme.typography.headlineMedium)
        Text(
            listOfNotNull(game.titleId, game.version).joinToString(" · "),
            color = Capy.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(0.dp)) {
            homeActions(game).forEachIndexed { index, action ->
                val focused = index == focusedIndex.intValue
                PillButton(stringResource(action.label), if (focused) Capy.accent else Capy.surfaceHigh) {
                    focusedIndex.intValue = index
                    onAction(action)
                }
            }
        }
    }
}
