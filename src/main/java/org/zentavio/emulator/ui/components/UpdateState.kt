/*
 * A closed set of update states, where only Ready carries data: the apk file.
 */
package org.zentavio.emulator.ui.components

import java.io.File

/** States of an in-app update. */
internal sealed interface UpdateState {
    data object Available : UpdateState
    data object Downloading : UpdateState
    data class Ready(val apk: File) : UpdateState
    data object Failed : UpdateState
}
