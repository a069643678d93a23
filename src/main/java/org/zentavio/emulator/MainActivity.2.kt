package org.zentavio.emulator

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import org.zentavio.emulator.ui.NavKey
import org.zentavio.emulator.ui.OnNavKey
import org.zentavio.emulator.ui.theme.Capy

@Composable
private fun CrashDialog(message: String, saveLog: () -> String?, onClose: () -> Unit) {
  var savedPath by remember { mutableStateOf<String?>(null) }
  var selected by remember { mutableIntStateOf(0) }
  val saveFailed = stringResource(R.string.log_save_failed)
  val saveLabel = stringResource(R.string.save_log)
  // Remembered so onSave keeps its identity; the rebuilt actions list then compares equal between
  // recompositions and onPadKey is not recreated.
  val onSave = remember(saveLog, saveFailed) {
    {
      // A null from saveLog means the save failed, so the failure text is shown in place of a
      // path.
      savedPath = saveLog() ?: saveFailed
      // Makes this lambda a () -> Unit so it pairs with onClose in actions.
      Unit
    }
  }
  val closeLabel = stringResource(R.string.close)
  val actions = listOf(saveLabel to onSave, closeLabel to onClose)
  // Left/Right wrap around the action buttons
  val onPadKey = remember<(NavKey) -> Unit>(actions, onClose) {
    { key: NavKey ->
      when (key) {
        // Uses mod rather than % so stepping left from 0 wraps to the last button: (0 - 1).mod(2)
        // = 1, while -1 % 2 would give -1.
        NavKey.Left -> selected = (selected - 1).mod(actions.size)
        NavKey.Right -> selected = (selected + 1).mod(actions.size)
        NavKey.Confirm -> actions[selected].second()
        // Back always closes, whichever button is selected.
        NavKey.Back -> onClose()
        else -> Unit
      }
    }
  }
  OnNavKey(onKey = onPadKey)
  Box(
    modifier = Modifier
      .fillMaxSize()
      .background(Capy.scrim),
    contentAlignment = Alignment.Center,
  ) {
    Column(
      modifier = Modifier
        .width(560.dp)
        .background(Capy.surface, RoundedCornerShape(16.dp))
        .padding(22.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      Text(
        text = stringResource(R.string.crash_title),
        style = MaterialTheme.typography.titleLarge,
        color = Capy.bad,
      )
      // Capped at 220dp and scrollable so a long message cannot push the buttons off the dialog.
      Text(
        text = message.trim(),
        modifier = Modifier
          .heightIn(max = 220.dp)
          .verticalScroll(rememberScrollState()),
        color = Capy.textSecondary,
        style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
      )
      savedPath?.let {
        Text(
          text = stringResource(R.string.log_saved_in_multiline, it),
          style = MaterialTheme.typography.bodySmall,
          color = Capy.textPrimary,
        )
      }
      Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        actions.forEachIndexed { index, (label, action) ->
          val onClick = remember(index, action) {
            {
              // A click also moves the pad selection to this button, so later Left/Right steps
              // start from it.
              selected = index
              action()
            }
          }
          Text(
            text = label,
            modifier = Modifier
              .background(
                if (index == selected) Capy.accent else Capy.surfaceHigh,
                RoundedCornerShape(50),
              )
              .clickable(onClick = onClick)
              .padding(horizontal = 18.dp, vertical = 9.dp),
            color = Color.White,
            style = MaterialTheme.typography.labelLarge,
          )
        }
      }
    }
  }
}
