/*
 * Runs the driver import on the IO dispatcher, then switches the GPU driver setting to the new
 * driver's id on success; either way the caller gets a localized message to show.
 */
package org.zentavio.emulator.ui.screens

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.zentavio.emulator.R
import org.zentavio.emulator.Settings

/** Imports the picked driver zip and selects it; returns the installed or failed message. */
internal suspend fun importGpuDriver(context: Context, picked: Uri, settings: Settings): String {
    val result = withContext(Dispatchers.IO) { driverImport(context, picked) }
    // A failure whose exception has no message still formats, with an empty string in place of the
    // reason.
    return result.fold(
        onSuccess = { driver ->
            settings.updateGpuDriver(driver.id)
            context.getString(R.string.gpu_driver_installed, driver.label)
        },
        onFailure = { e ->
            context.getString(R.string.gpu_driver_import_failed, e.message ?: "")
        },
    )
}
