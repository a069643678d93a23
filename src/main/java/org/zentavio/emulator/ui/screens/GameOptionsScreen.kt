package org.zentavio.emulator.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.zentavio.emulator.CoreOption
import org.zentavio.emulator.GpuDrivers
import org.zentavio.emulator.R
import org.zentavio.emulator.Settings
import org.zentavio.emulator.model.GameItem
import org.zentavio.emulator.ui.NavKey
import org.zentavio.emulator.ui.OnNavKey
import org.zentavio.emulator.ui.theme.Capy

/**
 * One title's options: each core option and the GPU driver show this game's value, or what it
 * inherits ("Global (…)", or the UE resolution for an Unreal Engine title), and step through the
 * choices and back to the inherited value; the last row clears this game's shader cache.
 */
@Composable
fun GameOptionsScreen(
    game: GameItem,
    settings: Settings,
    onClearShaderCache: (String?) -> String?,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    var status by remember { mutableStateOf<String?>(null) }
    var itemIndex by remember { mutableIntStateOf(0) }

    val items = remember(settings.coreOptionsVersion, status) {
        buildList {
            for (option in CoreOption.entries) {
                val current = settings.gameOption(game.titleId, option)
                val inherited = if (game.isUnreal && option == CoreOption.ResolutionScale) {
                    context.getString(R.string.ue_value, option.label(context, settings.ueResolution()))
                } else {
                    context.getString(R.string.global_value, option.label(context, settings.coreOption(option)))
                }
                // null stands for "no override" and comes first, so stepping wraps back to it.
                val values = listOf<Long?>(null) + option.choices.map { it.first }
                add(SettingItem(
                    option.title(context),
                    option.description(context),
                    current?.let { option.label(context, it) } ?: inherited,
                    onStep = { settings.updateGameOption(game.titleId, option, cycle(values, current, it)) },
                ))
            }
            val drivers = GpuDrivers.list(context)
            fun driverLabel(id: String) =
                drivers.find { it.id == id }?.label ?: context.getString(R.string.gpu_driver_system)
            // null inherits the global driver, "" is the system driver.
            val driverValues = listOf<String?>(null, "") + drivers.map { it.id }
            val driver = settings.gameGpuDriver(game.titleId)
            add(SettingItem(
                context.getString(R.string.gpu_driver),
                context.getString(R.string.gpu_driver_game_desc),
                driver?.let(::driverLabel) ?: context.getString(R.string.global_value, driverLabel(settings.gpuDriver())),
                onStep = { settings.updateGameGpuDriver(game.titleId, cycle(driverValues, driver, it)) },
            ))
            add(SettingItem(
                context.getString(R.string.clear_game_shader_cache),
                onConfirm = { status = onClearShaderCache(game.titleId) },
                danger = true,
            ))
            status?.let { add(SettingItem(it)) }
        }
    }
    if (itemIndex > items.lastIndex) itemIndex = items.lastIndex

    OnNavKey { key ->
        val item = items.getOrNull(itemIndex)
        when (key) {
            NavKey.Up -> itemIndex = (itemIndex - 1).mod(items.size)
            NavKey.Down -> itemIndex = (itemIndex + 1).mod(items.size)
            NavKey.Right -> item?.onStep?.invoke(1)
            NavKey.Left -> item?.onStep?.invoke(-1)
            NavKey.Confirm -> item?.let { it.onConfirm?.invoke() ?: it.onStep?.invoke(1) }
            NavKey.Back, NavKey.Menu -> onClose()
            else -> Unit
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Capy.background)
            .verticalScroll(rememberScrollState())
            .padding(vertical = 22.dp),
    ) {
        ScreenHeader(stringResource(R.string.game_options_of, game.titleName), onClose)
        Column(Modifier.padding(horizontal = 28.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items.forEachIndexed { index, item ->
                SettingRowView(item, index == itemIndex) { itemIndex = index }
            }
            HintBar(
                listOf(
                    "◀ ▶" to stringResource(R.string.hint_change),
                    "Ⓑ" to stringResource(R.string.hint_back),
                ),
                Modifier.padding(top = 12.dp),
            )
        }
    }
}
