/*
 * Shows one game's trophies as a full-screen, two-pane view. The left pane holds the title,
 * overall and per-grade progress and a share button, and the right pane holds a scrollable list of
 * trophy rows. The trophy set is loaded on the IO dispatcher once per game directory, and its
 * Result decides whether the right pane shows loading text, a no-trophies message or the list.
 * Navigation keys and row clicks move one focused index into the sorted list. That index
 * highlights a row and, through an effect, scrolls the list to it. Each row loads its own icon and
 * masks trophies that are hidden and still locked.
 */
package org.zentavio.emulator.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zentavio.emulator.R
import org.zentavio.emulator.Grade
import org.zentavio.emulator.Trophy
import org.zentavio.emulator.TrophySet
import org.zentavio.emulator.model.GameItem
import org.zentavio.emulator.ui.NavKey
import org.zentavio.emulator.ui.OnNavKey
import org.zentavio.emulator.ui.theme.Capy

/**
 * Gives the dot color for each grade, used both in the per-grade summary and beside each row. The
 * when has no else branch, so a new Grade entry will not compile until it gets a color here.
 */
private fun Grade.color(): Color = when (this) {
    Grade.Platinum -> Color(0xFFB8D4E8)
    Grade.Gold -> Color(0xFFE3B54A)
    Grade.Silver -> Color(0xFFB4BAC4)
    Grade.Bronze -> Color(0xFFC08457)
}

/**
 * Marked composable because stringResource reads resources from the composition, so it can only be
 * called from composable code.
 */
@Composable
private fun Grade.label(): String = stringResource(
    when (this) {
        Grade.Platinum -> R.string.trophy_platinum
        Grade.Gold -> R.string.trophy_gold
        Grade.Silver -> R.string.trophy_silver
        Grade.Bronze -> R.string.trophy_bronze
    },
)

@Composable
fun TrophyScreen(game: GameItem, onClose: () -> Unit) {
    val context = LocalContext.current
    // Stays null while loading, then holds a success or a failure. It is keyed on directoryPath
    // rather than on the GameItem, so it reloads only when the path changes.
    val result by produceState<Result<TrophySet>?>(null, game.directoryPath) {
        value = withContext(Dispatchers.IO) { loadTrophySet(context, game) }
    }
    // Null both while loading and after a failed load; the right pane uses result to tell these
    // two cases apart.
    val set = result?.getOrNull()
    // Indexes the sorted trophies list, not set.trophies. It is remembered without keys, so it
    // keeps its value if the set reloads.
    var focused by remember { mutableIntStateOf(0) }
    val listState = rememberLazyListState()
    // Unlocked first, most recent first, then by id
    val trophies = remember(result) {
        // false sorts before true, and negating the timestamp puts larger times first. For
        // example, unlocked at 200, unlocked at 100, locked id "a", locked id "b". An unlocked
        // trophy with no time counts as 0, so it sorts after the timed ones.
        set?.trophies.orEmpty().sortedWith(
            compareBy({ !it.unlocked }, { -(it.unlockedAt ?: 0L) }, { it.id }),
        )
    }

    // Relaunches on every focus change. The guard skips scrolling while the list is empty, which
    // covers loading and a set with no trophies.
    LaunchedEffect(focused) {
        if (trophies.isNotEmpty()) {
            listState.animateScrollToItem(focused)
        }
    }

    // Blocks a second share from a repeated key press or click while one is still running.
    var sharing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    fun share() {
        // Sharing does nothing until the set has loaded successfully.
        val loaded = result?.getOrNull() ?: return
        if (sharing) return
        sharing = true
        scope.launch {
            // The share work runs off the main thread. The flag is cleared back on the scope's
            // dispatcher once it returns.
            withContext(Dispatchers.IO) { context.shareTrophies(game, loaded) }
            sharing = false
        }
    }

    OnNavKey { key ->
        when (key) {
            NavKey.Back, NavKey.Menu -> onClose()
            NavKey.Up -> focused = (focused - 1).coerceAtLeast(0)
            // The upper bound is coerced to at least 0, so an empty list keeps focus at 0 instead
            // of -1.
            NavKey.Down -> focused = (focused + 1).coerceAtMost((trophies.size - 1).coerceAtLeast(0))
            NavKey.TabLeft -> focused = (focused - 8).coerceAtLeast(0)
            // Moves a page of 8 and clamps at the ends. With 5 trophies and focus 3, TabRight
            // gives min(11, 4) = 4.
            NavKey.TabRight -> focused = (focused + 8).coerceAtMost((trophies.size - 1).coerceAtLeast(0))
            NavKey.Secondary -> share()
            else -> Unit
        }
    }

    Row(Modifier.fillMaxSize().background(Capy.background).clickable(enabled = false) { }) {
        Column(
            modifier = Modifier
                .width(320.dp)
                .fillMaxHeight()
                .background(Capy.surface)
                .padding(vertical = 22.dp),
        ) {
            ScreenHeader(stringResource(R.string.trophies), onClose)
            Column(
                modifier = Modifier.padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Falls back to the game's own title when the set is missing or its title is
                // empty.
                val title = set?.title?.takeIf { it.isNotEmpty() } ?: game.titleName
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                if (set != null) {
                    Text(
                        text = stringResource(
                            R.string.trophies_progress,
                            set.earned,
                            set.trophies.size,
                            set.percent,
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                        color = Capy.textSecondary,
                    )
                    // Treats percent as a 0–100 value, so 45 draws as 0.45 of the bar.
                    LinearProgressIndicator(
                        progress = { set.percent / 100f },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp)),
                        color = Capy.accent,
                        trackColor = Capy.surfaceHigh,
                    )
                    Spacer(Modifier.height(6.dp))
                    // Rows follow Grade declaration order. Grades with no trophies in this set get
                    // no row.
                    for (grade in Grade.entries) {
                        val total = set.trophies.count { it.grade == grade }
                        if (total == 0) continue
                        val earned = set.trophies.count { it.grade == grade && it.unlocked }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(10.dp).background(grade.color(), CircleShape))
                            Spacer(Modifier.width(10.dp))
                            Text(
                                text = grade.label(),
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Text(
                                text = "$earned / $total",
                                style = MaterialTheme.typography.bodyMedium,
                                color = Capy.textSecondary,
                            )
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // The button only appears once a set is loaded, which matches the guard inside
                    // share().
                    Row(
                        Modifier
                            .clip(RoundedCornerShape(50))
                            .background(Color.White)
                            .clickable { share() }
                            .padding(horizontal = 20.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Filled.Share, null, Modifier.size(18.dp), tint = Color.Black)
                        Spacer(Modifier.width(8.dp))
                        Text(
                            stringResource(R.string.trophies_share),
                            color = Color.Black,
                            style = MaterialTheme.typography.titleSmall,
                        )
                    }
                }
            }
            // Takes all the leftover height so the hint bar sits at the bottom of the left pane.
            Spacer(Modifier.weight(1f))
            HintBar(
                listOf(
                    "\u24CE" to stringResource(R.string.trophies_share),
                    "\u24B7" to stringResource(R.string.hint_back),
                ),
                Modifier.padding(horizontal = 24.dp),
            )
        }

        Column(Modifier.weight(1f).fillMaxHeight().padding(horizontal = 28.dp, vertical = 22.dp)) {
            // The order matters: null result means still loading, while a null set after that
            // means the load failed.
            when {
                result == null -> Text(
                    stringResource(R.string.trophies_loading),
                    color = Capy.textSecondary,
                )
                set == null -> Text(
                    stringResource(R.string.trophies_none),
                    color = Capy.textSecondary,
                )
                else -> LazyColumn(
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Rows are keyed by trophy id, and LazyColumn requires unique keys, so the ids
                    // in a set must not repeat. Clicking a row focuses it, which also scrolls to
                    // it.
                    itemsIndexed(trophies, key = { _, t -> t.id }) { index, trophy ->
                        TrophyRow(set, trophy, selected = index == focused, onClick = { focused = index })
                    }
                }
            }
        }
    }
}

/**
 * Draws one trophy as an icon tile, its text and a grade marker. A row that is both hidden and
 * locked shows placeholder text and no icon.
 */
@Composable
internal fun TrophyRow(set: TrophySet, trophy: Trophy, selected: Boolean, onClick: () -> Unit) {
    // A hidden trophy is masked only while it is locked. Once unlocked, its real name, detail and
    // icon appear.
    val hidden = trophy.hidden && !trophy.unlocked
    // Keyed on id and hidden, so the icon loads again when a trophy stops being hidden. Masked
    // rows never load one, so their icon stays null and the "?" placeholder shows.
    val icon by produceState<ImageBitmap?>(null, trophy.id, hidden) {
        if (!hidden) {
            value = withContext(Dispatchers.IO) { loadTrophyIcon(set, trophy) }
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) Capy.accentSoft else Capy.surface, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)).background(Capy.surfaceHigh),
            contentAlignment = Alignment.Center,
        ) {
            val icon = icon
            if (icon != null) {
                // Locked trophies are drawn at 45% opacity and fully desaturated, so they read as
                // grey and faded.
                Image(
                    bitmap = icon,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().alpha(if (trophy.unlocked) 1f else 0.45f),
                    colorFilter = if (trophy.unlocked) {
                        null
                    } else {
                        ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) })
                    },
                )
            } else {
                Text("?", color = Capy.textMuted, style = MaterialTheme.typography.titleLarge)
            }
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = if (hidden) stringResource(R.string.trophy_hidden) else trophy.name,
                style = MaterialTheme.typography.titleSmall,
                color = if (trophy.unlocked) Capy.textPrimary else Capy.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = if (hidden) stringResource(R.string.trophy_hidden_desc) else trophy.detail,
                style = MaterialTheme.typography.bodySmall,
                color = Capy.textSecondary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A time of zero or below counts as missing, just as the sort counts a null time as 0.
            val unlockedAt = trophy.unlockedAt?.takeIf { it > 0 }
            if (unlockedAt != null) {
                // The time is read as epoch milliseconds and formatted in the device's default
                // locale and time zone, as a medium date with a short time.
                val date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                    .format(Date(unlockedAt))
                Text(
                    text = stringResource(R.string.trophy_unlocked_on, date),
                    style = MaterialTheme.typography.bodySmall,
                    color = Capy.good,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(horizontalAlignment = Alignment.End) {
            // The grade marker shows even on hidden rows, so the grade of a locked hidden trophy
            // is still visible.
            Box(Modifier.size(12.dp).background(trophy.grade.color(), CircleShape))
            Spacer(Modifier.height(4.dp))
            Text(
                text = trophy.grade.label(),
                style = MaterialTheme.typography.labelSmall,
                color = Capy.textMuted,
            )
        }
    }
}
