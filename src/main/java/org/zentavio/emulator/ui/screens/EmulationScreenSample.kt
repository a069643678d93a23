/*
 * Takes one performance snapshot by suspending on the given monitor's sample call.
 */
package org.zentavio.emulator.ui.screens

import org.zentavio.emulator.telemetry.PerfMonitor
import org.zentavio.emulator.telemetry.PerfSnapshot

internal suspend fun emulationScreenSample(monitor: PerfMonitor): PerfSnapshot = monitor.sample()
