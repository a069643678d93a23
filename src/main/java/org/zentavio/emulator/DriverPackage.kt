package org.zentavio.emulator

import java.time.Instant

/** A downloadable driver build from a [DriverSource]. */
data class DriverPackage(
  val source: DriverSource,
  val title: String,
  val assetName: String,
  val url: String,
  val size: Long,
  val published: Instant?,
  val prerelease: Boolean,
)
