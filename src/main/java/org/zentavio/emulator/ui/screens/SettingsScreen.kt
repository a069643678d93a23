/*
 * Renders a two-pane settings screen that works with both touch and controller keys.
 * SettingsScreen builds categories whose items are lambdas producing SettingItem rows from the
 * current Settings. It shows the category list on the left and the selected category's rows on the
 * right through SettingRowView. Key presses arrive through OnNavKey and taps through
 * SettingRowView's click handler, and both call the same onConfirm and onStep callbacks, so a row
 * acts the same either way. cycle supplies wrap-around stepping for the multi-choice settings, and
 * status and showDriverDownload are screen-local state shared by the item lambdas and the layout.
 */
package org.zentavio.emulator.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.zentavio.emulator.ButtonLayout
import org.zentavio.emulator.CoreOption
import org.zentavio.emulator.GpuDrivers
import org.zentavio.emulator.OverlayMode
import org.zentavio.emulator.R
import org.zentavio.emulator.Settings
import org.zentavio.emulator.TouchControlsMode
import org.zentavio.emulator.ui.NavKey
import org.zentavio.emulator.ui.OnNavKey
import org.zentavio.emulator.ui.theme.Capy

/**
 * The whole header row, not just the arrow icon, is the tap target for onBack. The title is kept
 * to one line with an ellipsis, so a long title cannot make the header taller.
 */
@Composable
fun ScreenHeader(title: String, onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable(onClick = onBack)
            .padding(start = 14.dp, top = 4.dp, end = 16.dp, bottom = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = stringResource(R.string.hint_back),
            modifier = Modifier.padding(end = 10.dp).size(24.dp),
            tint = Capy.textPrimary,
        )
        Text(
            title,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.headlineSmall,
        )
    }
}

/**
 * Resolves the string resource as a URI and starts an ACTION_VIEW activity. runCatching discards
 * any exception, for example when no installed app can handle the URI, so tapping a link row does
 * nothing instead of crashing the screen.
 */
private fun openLink(context: Context, resId: Int) {
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(resId))))
    }
}

/** Steps [current] by [delta] through [values], wrapping around; an unknown value counts as the first. */
fun <T> cycle(values: List<T>, current: T, delta: Int): T {
    // Example with values [A, B, C]: from C with delta 1, the index is 2 + 1 = 3, and 3 mod 3 = 0
    // gives A. From A with delta -1, the index is -1, and Kotlin's mod (unlike %) returns 2,
    // giving C. An unknown current has indexOf -1, which is coerced to 0, so stepping +1 lands on
    // B. An empty list makes mod(0) throw, so callers must pass at least one value.
    val i = (values.indexOf(current).coerceAtLeast(0) + delta).mod(values.size)
    return values[i]
}

/**
 * Settings with a category list on the left and the items of the selected
 * category on the right, navigable with controller keys.
 */
@Composable
fun SettingsScreen(
    settings: Settings,
    versionText: String,
    onAddFolder: () -> Unit,
    onImportDriver: () -> Unit,
    gpuDriverMessage: String?,
    onClearShaderCache: () -> String?,
    onSaveLog: () -> String?,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // status holds the last message from clearing the shader cache or saving the log. It is a key
    // of the categories remember below, so setting it adds or replaces the message row in the
    // System category. showDriverDownload replaces the whole screen with DriverDownloadScreen
    // while it is true.
    var status by remember { mutableStateOf<String?>(null) }
    var showDriverDownload by remember { mutableStateOf(false) }

    // The choices are the first elements of the option's pairs. The value to step from is read
    // when the row is built, and onStep writes the cycled value back through updateCoreOption.
    fun coreItem(option: CoreOption): SettingItem {
        val choices = option.choices.map { it.first }
        val current = settings.coreOption(option)
        return SettingItem(
            option.title(context),
            option.description(context),
            option.label(context, current),
            onStep = { settings.updateCoreOption(option, cycle(choices, current, it)) },
        )
    }

    // Each category holds a lambda rather than a finished list, so its rows are rebuilt every time
    // items() is called below, not only when these keys change. The keys decide when the category
    // objects themselves are rebuilt, including when status or the caller's gpuDriverMessage
    // appears or changes.
    val categories = remember(
        settings.coreOptionsVersion, settings.libraryPaths, status, gpuDriverMessage, settings.updateChecks,
    ) {
        listOf(
            SettingsCategory(context.getString(R.string.category_graphics), Icons.Outlined.Image) {
                // The driver choices are a leading empty id followed by the ids of the drivers
                // GpuDrivers lists. The empty id matches no listed driver, so selectedDriver is
                // null for it and the row label falls back to the gpu_driver_system string.
                val custom = GpuDrivers.list(context)
                val driverOptions = listOf("") + custom.map { it.id }
                // A saved driver id that is no longer listed falls back to the leading empty id.
                // This way the label and cycling never start from an id that is not among the
                // choices.
                val driverOption = settings.gpuDriver().takeIf { it in driverOptions } ?: ""
                val resolutionOptions = CoreOption.ResolutionScale.choices.map { it.first }
                val ueResolution = settings.ueResolution()
                val selectedDriver = custom.find { it.id == driverOption }
                buildList {
                    add(coreItem(CoreOption.ResolutionScale))
                    // This row reuses ResolutionScale's choices and labels, but it reads and
                    // writes its own value through ueResolution and updateUeResolution.
                    add(SettingItem(
                        context.getString(R.string.ue_resolution),
                        context.getString(R.string.ue_resolution_desc),
                        CoreOption.ResolutionScale.label(context, ueResolution),
                        onStep = { settings.updateUeResolution(cycle(resolutionOptions, ueResolution, it)) },
                    ))
                    add(coreItem(CoreOption.ShadowScale))
                    add(coreItem(CoreOption.EarlyDepth))
                    add(SettingItem(
                        context.getString(R.string.gpu_driver),
                        context.getString(R.string.gpu_driver_desc),
                        selectedDriver?.label ?: context.getString(R.string.gpu_driver_system),
                        onStep = { settings.updateGpuDriver(cycle(driverOptions, driverOption, it)) },
                    ))
                    add(SettingItem(
                        context.getString(R.string.driver_download),
                        context.getString(R.string.driver_download_desc),
                        onConfirm = { showDriverDownload = true },
                    ))
                    add(SettingItem(
                        context.getString(R.string.gpu_driver_import),
                        context.getString(R.string.gpu_driver_import_desc),
                        onConfirm = onImportDriver,
                    ))
                    // The delete row appears only when the selected id matches a listed driver.
                    // After deleting, the selection is reset to the empty id so the setting no
                    // longer names the removed driver.
                    selectedDriver?.let { driver ->
                        add(SettingItem(
                            context.getString(R.string.gpu_driver_delete, driver.label),
                            context.getString(R.string.gpu_driver_delete_desc),
                            onConfirm = {
                                GpuDrivers.delete(context, driver.id)
                                settings.updateGpuDriver("")
                            },
                            danger = true,
                        ))
                    }
                    // The caller-supplied message is appended as its own row, with the message as
                    // the title.
                    if (gpuDriverMessage != null) add(SettingItem(gpuDriverMessage))
                }
            },
            SettingsCategory(context.getString(R.string.category_performance), Icons.Outlined.Speed) {
                // The overlay row cycles through every OverlayMode entry in declaration order and
                // wraps at either end.
                listOf(
                    coreItem(CoreOption.AsyncShaders),
                    coreItem(CoreOption.FrameLimit),
                    coreItem(CoreOption.FrameGen),
                    SettingItem(
                        context.getString(R.string.perf_overlay),
                        context.getString(R.string.perf_overlay_desc),
                        settings.overlayMode.label(context),
                        onStep = {
                            settings.updateOverlayMode(cycle(OverlayMode.entries, settings.overlayMode, it))
                        },
                    ),
                )
            },
            SettingsCategory(context.getString(R.string.category_controls), Icons.Outlined.SportsEsports) {
                // The touch controls and touchpad overlay rows both cycle TouchControlsMode but
                // store separate values. Each opacity step adds or subtracts 0.1 and clamps the
                // result to 0.1..1, so the controls never become fully transparent. For example,
                // 0.95 + 0.1 = 1.05 clamps to 1.0 and shows as "100 %", and 0.15 - 0.1 = 0.05
                // clamps to 0.1 and shows as "10 %".
                listOf(
                    SettingItem(
                        context.getString(R.string.touch_controls),
                        context.getString(R.string.touch_controls_desc),
                        settings.touchControls.label(context),
                        onStep = {
                            settings.updateTouchControls(cycle(TouchControlsMode.entries, settings.touchControls, it))
                        },
                    ),
                    SettingItem(
                        context.getString(R.string.touchpad_overlay),
                        context.getString(R.string.touchpad_overlay_desc),
                        settings.touchpadOverlay.label(context),
                        onStep = {
                            settings.updateTouchpadOverlay(cycle(TouchControlsMode.entries, settings.touchpadOverlay, it))
                        },
                    ),
                    SettingItem(
                        context.getString(R.string.button_layout),
                        context.getString(R.string.button_layout_desc),
                        settings.buttonLayout.label(context),
                        onStep = { settings.updateButtonLayout(cycle(ButtonLayout.entries, settings.buttonLayout, it)) },
                    ),
                    SettingItem(
                        context.getString(R.string.controls_opacity),
                        value = "%.0f %%".format(settings.controlsOpacity * 100),
                        onStep = {
                            settings.updateControlsOpacity((settings.controlsOpacity + it * 0.1f).coerceIn(0.1f, 1f))
                        },
                    ),
                )
            },
            SettingsCategory(context.getString(R.string.category_folders), Icons.Outlined.Folder) {
                // Each library path becomes one row, and the add-folder row is always appended
                // after them. removable depends only on the list size, so it is the same for every
                // row in one build.
                settings.libraryPaths.map { path ->
                    // The last remaining folder cannot be removed
                    val removable = settings.libraryPaths.size > 1
                    // With one folder left, onConfirm is null and the subtitle switches to
                    // folder_main, so confirming or tapping that row never removes it.
                    SettingItem(
                        title = path,
                        subtitle = context.getString(
                            if (removable) R.string.folder_remove else R.string.folder_main),
                        onConfirm = if (removable) ({ settings.removeLibraryPath(path) }) else null,
                    )
                } + SettingItem(
                    context.getString(R.string.folder_add),
                    context.getString(R.string.folder_add_desc),
                    onConfirm = onAddFolder,
                )
            },
            SettingsCategory(context.getString(R.string.category_system), Icons.Outlined.Settings) {
                // The update-checks row ignores the step direction and inverts the flag, so Left,
                // Right and Confirm all toggle it. The clear-cache row stores whatever the
                // callback returns, and a null result removes the status row. The save-log row
                // turns a returned path into log_saved_in and a null into log_save_failed. The
                // status row is appended only while status is non-null.
                listOf(
                    SettingItem(
                        context.getString(R.string.update_checks),
                        context.getString(R.string.update_checks_desc),
                        value = context.getString(
                            if (settings.updateChecks) R.string.enabled else R.string.disabled),
                        onStep = { settings.updateUpdateChecks(!settings.updateChecks) },
                    ),
                    SettingItem(
                        context.getString(R.string.clear_shader_cache),
                        context.getString(R.string.clear_shader_cache_desc),
                        onConfirm = { status = onClearShaderCache() },
                        danger = true,
                    ),
                    SettingItem(
                        context.getString(R.string.save_log),
                        context.getString(R.string.save_log_desc),
                        onConfirm = {
                            status = onSaveLog()?.let { context.getString(R.string.log_saved_in, it) }
                                ?: context.getString(R.string.log_save_failed)
                        },
                    ),
                ) + listOfNotNull(
                    status?.let { SettingItem(it) },
                )
            },
            SettingsCategory(context.getString(R.string.category_about), Icons.Outlined.Info) {
                // Each link row shows the same string resource as its subtitle that openLink later
                // opens. The device row combines Build fields that are read each time the rows are
                // built.
                listOf(
                    SettingItem("ZentaVio", "$versionText (Alex-Example)"),
                    SettingItem(
                        context.getString(R.string.support_discord),
                        context.getString(R.string.discord_link),
                        onConfirm = { openLink(context, R.string.discord_link) },
                    ),
                    SettingItem(
                        context.getString(R.string.support_kofi),
                        context.getString(R.string.kofi_link),
                        onConfirm = { openLink(context, R.string.kofi_link) },
                    ),
                    SettingItem(
                        context.getString(R.string.support_buymeacoffee),
                        context.getString(R.string.buymeacoffee_link),
                        onConfirm = { openLink(context, R.string.buymeacoffee_link) },
                    ),
                    SettingItem(
                        context.getString(R.string.license),
                        context.getString(R.string.license_desc),
                    ),
                    SettingItem(
                        context.getString(R.string.device),
                        "${Build.MANUFACTURER} ${Build.MODEL} · ${Build.SOC_MODEL} · Android ${Build.VERSION.RELEASE}",
                    ),
                )
            },
        )
    }

    // selectedCategory indexes categories. panelFocused decides whether keys drive the category
    // list or the item panel, and itemIndex is the highlighted row inside the panel.
    var selectedCategory by remember { mutableIntStateOf(0) }
    var panelFocused by remember { mutableStateOf(false) }
    var itemIndex by remember { mutableIntStateOf(0) }

    val category = categories[selectedCategory]
    val items = category.items()
    // Clamps itemIndex when the current category has fewer rows than before, for example after a
    // driver is deleted. With 5 rows and index 6 it becomes 4, and with no rows it becomes 0,
    // where getOrNull in the key handler then finds nothing. Writing state during composition
    // triggers another pass with the corrected index.
    if (itemIndex >= items.size) itemIndex = (items.size - 1).coerceAtLeast(0)

    // The handler is rebuilt when categories, onClose or items change, so the list it captures
    // matches the one on screen. selectedCategory, itemIndex and panelFocused are read through
    // their state delegates when a key arrives, so they need not be keys.
    val onKey: (NavKey) -> Unit = remember(categories, onClose, items) {
        {
            when {
                // With focus on the category list, Up and Down wrap through the categories and
                // reset the row to 0. Confirm or Right moves focus into the panel, and Back or
                // Menu closes the screen.
                !panelFocused -> when (it) {
                    NavKey.Up -> { selectedCategory = (selectedCategory - 1).mod(categories.size); itemIndex = 0 }
                    NavKey.Down -> { selectedCategory = (selectedCategory + 1).mod(categories.size); itemIndex = 0 }
                    NavKey.Confirm, NavKey.Right -> panelFocused = true
                    NavKey.Back, NavKey.Menu -> onClose()
                    else -> Unit
                }
                else -> when (it) {
                    // coerceAtLeast(1) keeps mod from dividing by zero in an empty category. With
                    // 3 rows at index 0, Up gives -1 mod 3 = 2, the last row.
                    NavKey.Up -> { val c = items.size.coerceAtLeast(1); itemIndex = (itemIndex - 1).mod(c) }
                    NavKey.Down -> { val c = items.size.coerceAtLeast(1); itemIndex = (itemIndex + 1).mod(c) }
                    NavKey.Right -> items.getOrNull(itemIndex)?.onStep?.invoke(1)
                    // Confirm prefers onConfirm and otherwise steps forward by 1. SettingRowView
                    // applies the same rule to taps.
                    NavKey.Confirm -> items.getOrNull(itemIndex)?.let { it.onConfirm?.invoke() ?: it.onStep?.invoke(1) }
                    // Left steps a value backward, but on a row without onStep it returns focus to
                    // the category list instead.
                    NavKey.Left -> {
                        val step = items.getOrNull(itemIndex)?.onStep
                        if (step != null) step.invoke(-1) else panelFocused = false
                    }
                    // Back only leaves the panel, whereas Menu closes the screen from either pane.
                    NavKey.Back -> panelFocused = false
                    NavKey.Menu -> onClose()
                    else -> Unit
                }
            }
        }
    }
    // The first argument is false while the driver download screen is shown, tying this handler to
    // that screen being closed.
    OnNavKey(!showDriverDownload, onKey)

    // The return comes only after every remember and the OnNavKey call have run. Because of that,
    // selectedCategory, itemIndex and panelFocused keep their values while the download screen is
    // open, and closing it shows the same category and row.
    if (showDriverDownload) {
        DriverDownloadScreen(settings) { showDriverDownload = false }
        return
    }

    Row(
        modifier = Modifier.fillMaxSize().background(Capy.background),
        verticalAlignment = Alignment.Top,
    ) {
        // The left pane has a fixed width. Its header closes the screen on tap, just as Back or
        // Menu does from the category list.
        Column(
            modifier = Modifier.width(260.dp).fillMaxHeight().background(Capy.surface).padding(vertical = 22.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            ScreenHeader(stringResource(R.string.settings), onClose)
            categories.forEachIndexed { index, item ->
                val selected = index == selectedCategory
                // Tapping a category selects it, resets the row to 0 and returns focus to the
                // category list, matching what Up and Down do with keys.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .background(if (selected) Capy.surfaceHigh else Color.Transparent)
                        .clickable { selectedCategory = index; itemIndex = 0; panelFocused = false }
                        .padding(horizontal = 24.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        item.icon,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = if (selected) Capy.textPrimary else Capy.textSecondary,
                    )
                    Spacer(Modifier.width(14.dp))
                    Text(
                        item.title,
                        style = MaterialTheme.typography.titleMedium,
                        color = if (selected) Capy.textPrimary else Capy.textSecondary,
                    )
                }
            }
        }
        // The right pane takes the remaining width and scrolls vertically. A row is highlighted
        // only while panelFocused is true, so the highlight disappears when focus returns to the
        // category list.
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(category.title, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(6.dp))
            // A tap on a row first moves focus and itemIndex to it, so later key presses continue
            // from the tapped row.
            items.forEachIndexed { index, item ->
                SettingRowView(item, panelFocused && index == itemIndex) {
                    itemIndex = index; panelFocused = true
                }
            }
        }
    }
}

/**
 * selected switches the fill and accent border, and danger colours the title. The value text is
 * drawn only when the item has a value.
 */
@Composable
fun SettingRowView(item: SettingItem, selected: Boolean, onFocus: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(if (selected) Capy.surfaceHigh else Capy.surface, shape)
            .border(1.dp, if (selected) Capy.accent else Color.Transparent, shape)
            .clickable {
                // onFocus runs before the action, so the tapped row is highlighted even if its
                // action changes settings or status.
                onFocus()
                // Same precedence as the Confirm key: onConfirm if present, otherwise a forward
                // step of 1.
                item.onConfirm?.invoke() ?: item.onStep?.invoke(1)
            }
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                item.title,
                style = MaterialTheme.typography.titleMedium,
                color = if (item.danger) Capy.bad else Capy.textPrimary,
            )
            item.subtitle?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = Capy.textSecondary)
            }
        }
        // The arrows around the value are shown only on a selected row that has onStep, which is
        // exactly when Left and Right change it.
        item.value?.let {
            Box(modifier = Modifier.padding(start = 12.dp)) {
                Text(
                    if (item.onStep != null && selected) "‹  $it  ›" else it,
                    style = MaterialTheme.typography.titleMedium,
                    color = Capy.accent,
                )
            }
        }
    }
}
