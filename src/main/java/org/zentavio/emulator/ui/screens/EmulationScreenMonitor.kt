/*
 * Builds a PerfMonitor for the emulation screen from the given context.
 */
package org.zentavio.emulator.ui.screens

import android.content.Context
import org.zentavio.emulator.telemetry.PerfMonitor

internal suspend fun emulationScreenMonitor(context: Context): PerfMonitor = PerfMonitor(context)
