package org.zentavio.emulator

/** A published release with its APK download. */
data class Release(
  val tag: String,
  val name: String,
  val notes: String,
  val apkUrl: String,
  val apkSize: Long,
)
