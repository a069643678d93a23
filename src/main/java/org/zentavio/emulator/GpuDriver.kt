package org.zentavio.emulator

import java.io.File

/** A GPU driver that can be handed to the core. */
data class GpuDriver(
    val id: String,
    val name: String,
    val version: String,
    val vendor: String,
    val library: String,
    val dir: File,
) {
    /** The name followed by the version, or just the name when the version is blank. */
    val label: String get() = if (version.isBlank()) name else "$name $version"
}
