package org.zentavio.emulator

/** A repository that driver builds can be fetched from. */
data class DriverSource(
  val name: String,
  val repo: String,
  val mali: Boolean = false,
  val useTag: Boolean = false,
  val assetSuffix: String = ".zip",
)
