/*
 * Hands the context and picked Uri to GpuDrivers.import and returns its Result as is.
 */
package org.zentavio.emulator.ui.screens

import android.content.Context
import android.net.Uri
import org.zentavio.emulator.GpuDriver
import org.zentavio.emulator.GpuDrivers

internal suspend fun driverImport(context: Context, picked: Uri): Result<GpuDriver> = GpuDrivers.import(context, picked)
