/*
 * Shows modal notices as Compose dialogs: a generic D-pad-navigable dialog with a row or column of
 * actions, plus update, support and what's-new dialogs built on top of it. UpdateDialog keeps its
 * download state, progress fraction and permission flag in remembered state holders. It passes
 * these to downloadUpdate and installUpdate, which change them from callbacks and a coroutine, so
 * each recomposition rebuilds the action list for the new state. The path runs from Available
 * through Downloading to Ready or Failed; a successful download goes straight on to an install
 * attempt, and installing checks the install permission first.
 */
package org.zentavio.emulator.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.LocalCafe
import androidx.compose.material.icons.outlined.NewReleases
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material.icons.outlined.VolunteerActivism
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.zentavio.emulator.R
import org.zentavio.emulator.Release
import org.zentavio.emulator.Updater
import org.zentavio.emulator.ui.NavKey
import org.zentavio.emulator.ui.OnNavKey
import org.zentavio.emulator.ui.theme.Capy

/** An action button shown at the bottom of a [NoticeDialog]. */
data class NoticeAction(
    val label: String,
    val icon: ImageVector? = null,
    val onClick: () -> Unit,
)

/**
 * A centered, D-pad-navigable dialog. [actions] render in a row at the bottom
 * (or a full-width column when [stacked]) — the first one is focused. Back
 * dismisses.
 */
@Composable
fun NoticeDialog(
    title: String,
    icon: ImageVector,
    actions: List<NoticeAction>,
    onBack: () -> Unit,
    stacked: Boolean = false,
    content: @Composable () -> Unit,
) {
    /**
     * Keyed on the action count, so focus returns to the first action whenever the count changes,
     * e.g. 3 actions (Available) to 0 (Downloading) to 2 (Ready); going from Ready to Failed keeps
     * 2 actions and so keeps the current index.
     */
    var focused by remember(actions.size) { mutableIntStateOf(0) }
    OnNavKey { key ->
        when (key) {
            // mod wraps around and never goes negative: with 3 actions, Left from 0 gives
            // (-1).mod(3) = 2, where % would give -1. The isNotEmpty guard avoids taking mod by
            // zero, which throws for Int.
            NavKey.Left, NavKey.Up -> if (actions.isNotEmpty()) focused = (focused - 1).mod(actions.size)
            NavKey.Right, NavKey.Down -> if (actions.isNotEmpty()) focused = (focused + 1).mod(actions.size)
            // With an empty action list getOrNull yields null, so Confirm does nothing.
            NavKey.Confirm -> actions.getOrNull(focused)?.onClick?.invoke()
            NavKey.Back -> onBack()
            else -> {}
        }
    }
    /**
     * A full-screen scrim behind a fixed 560dp card, centered.
     */
    Box(
        Modifier.fillMaxSize().background(Capy.scrim),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .width(560.dp)
                .background(Capy.surface, RoundedCornerShape(16.dp))
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Icon(icon, null, Modifier.size(28.dp), Capy.accent)
                Text(title, style = MaterialTheme.typography.titleLarge, color = Capy.textPrimary)
            }
            content()
            // One renderer serves both layouts; a click moves focus to the clicked index before
            // running the action, so touch and D-pad highlight the same button.
            val renderAction = @Composable { index: Int, action: NoticeAction, mod: Modifier ->
                val selected = index == focused
                Row(
                    modifier = mod
                        .background(if (selected) Capy.accent else Capy.surfaceHigh, RoundedCornerShape(50))
                        .clickable { focused = index; action.onClick() }
                        .padding(horizontal = 18.dp, vertical = 9.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    action.icon?.let { Icon(it, null, Modifier.size(18.dp), Color.White) }
                    Text(action.label, style = MaterialTheme.typography.labelLarge, color = Color.White)
                }
            }
            // Stacked buttons each fill the card width; otherwise they keep their content width.
            // Either layout accepts both Up/Down and Left/Right to move focus.
            if (stacked) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    actions.forEachIndexed { i, a -> renderAction(i, a, Modifier.fillMaxWidth()) }
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    actions.forEachIndexed { i, a -> renderAction(i, a, Modifier) }
                }
            }
        }
    }
}

/**
 * Offers a release, downloads it with visible progress and then installs it; actions and status
 * text change with UpdateState.
 */
@Composable
fun UpdateDialog(
    release: Release,
    installed: String,
    onSkip: () -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Unkeyed remember, so state, progress and the permission flag last for as long as this dialog
    // stays in composition.
    val state = remember { mutableStateOf<UpdateState>(UpdateState.Available) }
    val progress = remember { mutableFloatStateOf(0f) }
    val needsPermission = remember { mutableStateOf(false) }

    val later = NoticeAction(stringResource(R.string.update_later), onClick = onClose)
    // Rebuilt on every recomposition from the current state; s is captured so the Ready install
    // action gets that state's apk.
    val actions = when (val s = state.value) {
        UpdateState.Available -> listOf(
            NoticeAction(stringResource(R.string.update_download), Icons.Outlined.SystemUpdate) {
                downloadUpdate(scope, state, progress, context, release, needsPermission)
            },
            later,
            NoticeAction(stringResource(R.string.update_skip), onClick = onSkip),
        )
        // No buttons while downloading, so Confirm does nothing until the download ends.
        UpdateState.Downloading -> emptyList()
        is UpdateState.Ready -> listOf(
            NoticeAction(stringResource(R.string.update_install), Icons.Outlined.SystemUpdate) {
                installUpdate(context, needsPermission, state, s.apk)
            },
            later,
        )
        // Retry runs the full download again from zero progress.
        UpdateState.Failed -> listOf(
            NoticeAction(stringResource(R.string.update_retry)) {
                downloadUpdate(scope, state, progress, context, release, needsPermission)
            },
            later,
        )
    }

    // Back closes the dialog in every state except Downloading, so a running download cannot be
    // dismissed with Back.
    NoticeDialog(
        title = stringResource(R.string.update_title),
        icon = Icons.Outlined.SystemUpdate,
        actions = actions,
        onBack = { if (state.value != UpdateState.Downloading) onClose() },
    ) {
        // Offered vs. installed version, then the scrollable release notes.
        Text(
            stringResource(R.string.update_versions, release.name, installed),
            style = MaterialTheme.typography.bodyMedium,
            color = Capy.textSecondary,
        )
        // Notes appear only when present, capped at 180dp tall and scrollable inside that box.
        if (release.notes.isNotEmpty()) {
            Text(
                release.notes,
                style = MaterialTheme.typography.bodySmall,
                color = Capy.textPrimary,
                modifier = Modifier
                    .heightIn(max = 180.dp)
                    .fillMaxWidth()
                    .background(Capy.surfaceHigh, RoundedCornerShape(8.dp))
                    .padding(12.dp)
                    .verticalScroll(rememberScrollState()),
            )
        }
        when (state.value) {
            UpdateState.Downloading -> {
                LinearProgressIndicator(
                    progress = { progress.floatValue },
                    modifier = Modifier.fillMaxWidth(),
                    color = Capy.accent,
                )
                // The progress value is shown as a whole percent; toInt truncates, so 0.427 shows
                // as 42.
                Text(
                    stringResource(R.string.update_downloading, (progress.floatValue * 100).toInt()),
                    style = MaterialTheme.typography.bodySmall,
                    color = Capy.textSecondary,
                )
            }
            UpdateState.Failed -> Text(
                stringResource(R.string.update_failed),
                style = MaterialTheme.typography.bodySmall,
                color = Capy.bad,
            )
            else -> {}
        }
        // Set by installUpdate when installs are not allowed yet, and cleared on the next check
        // that passes.
        if (needsPermission.value) {
            Text(
                stringResource(R.string.update_permission),
                style = MaterialTheme.typography.bodySmall,
                color = Capy.warn,
            )
        }
        Spacer(Modifier.size(2.dp))
    }
}

@Composable
fun SupportDialog(onClose: () -> Unit) {
    val context = LocalContext.current
    // url is a string resource id, resolved to its text here. runCatching swallows failures to
    // start the viewer, such as no app handling the link, and the dialog closes either way.
    fun open(url: Int) {
        runCatching {
            // NEW_TASK lets the view intent start from a context that may not be an Activity.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(url)))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
        onClose()
    }
    // Buttons only, stacked full-width; the content slot is empty.
    NoticeDialog(
        title = stringResource(R.string.support_title),
        icon = Icons.Outlined.VolunteerActivism,
        actions = listOf(
            NoticeAction(stringResource(R.string.support_discord), Icons.Outlined.Forum) { open(R.string.discord_link) },
            NoticeAction(stringResource(R.string.support_kofi), Icons.Outlined.LocalCafe) { open(R.string.kofi_link) },
            NoticeAction(stringResource(R.string.support_buymeacoffee), Icons.Outlined.LocalCafe) { open(R.string.buymeacoffee_link) },
            NoticeAction(stringResource(R.string.close), onClick = onClose),
        ),
        onBack = onClose,
        stacked = true,
    ) { }
}

@Composable
fun WhatsNewDialog(version: String, onClose: () -> Unit) {
    // Each entry in the string array becomes one bullet row, in a list capped at 300dp and
    // scrollable.
    val items = stringArrayResource(R.array.whats_new_items)
    NoticeDialog(
        title = stringResource(R.string.whats_new_title, version),
        icon = Icons.Outlined.NewReleases,
        actions = listOf(NoticeAction(stringResource(R.string.close), onClick = onClose)),
        onBack = onClose,
    ) {
        Column(
            Modifier
                .heightIn(max = 300.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items.forEach { line ->
                Row(verticalAlignment = Alignment.Top) {
                    Text("•", color = Capy.accent, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.width(10.dp))
                    Text(line, color = Capy.textSecondary, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

/**
 * Moves to Downloading and resets progress before launching, so the action list empties at once
 * and a retry starts at 0. The coroutine runs in the dialog's remembered scope, which is cancelled
 * when the dialog leaves composition.
 */
private fun downloadUpdate(
    scope: CoroutineScope,
    state: MutableState<UpdateState>,
    progress: MutableFloatState,
    context: Context,
    release: Release,
    needsPermission: MutableState<Boolean>,
) {
    state.value = UpdateState.Downloading
    progress.floatValue = 0f
    scope.launch {
        // The callback writes each progress value into the state holder, which recomposes the bar
        // and the percent text.
        val apk = Updater.download(context, release) { progress.floatValue = it }
        // A null result means failure and leads to the Retry action; a file moves to Ready,
        // keeping an Install action available.
        state.value = if (apk != null) UpdateState.Ready(apk) else UpdateState.Failed
        // Installing starts right after a successful download; if that attempt stops for
        // permission, the Ready state's Install button lets the user try again.
        if (apk != null) installUpdate(context, needsPermission, state, apk)
    }
}

private fun installUpdate(
    context: Context,
    needsPermission: MutableState<Boolean>,
    state: MutableState<UpdateState>,
    apk: File,
) {
    // Without install permission, raises the hint, asks for the permission and leaves the state
    // unchanged, so the user presses Install again after granting it.
    if (!Updater.canInstall(context)) {
        needsPermission.value = true
        Updater.requestInstallPermission(context)
        return
    }
    needsPermission.value = false
    // A false result from install switches to Failed, whose Retry downloads the file again.
    if (!Updater.install(context, apk)) state.value = UpdateState.Failed
}
