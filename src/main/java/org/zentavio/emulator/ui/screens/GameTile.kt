package org.zentavio.emulator.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.zentavio.emulator.model.GameItem
import org.zentavio.emulator.ui.rememberImage
import org.zentavio.emulator.ui.theme.Capy

/** A game's icon, or a plain tile with its title while it has none; the selected tile is outlined. */
@Composable
fun GameTile(item: GameItem, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val icon by rememberImage(item.iconPath, 256)
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier = modifier
            .clip(shape)
            .background(Capy.surfaceHigh)
            .border(3.dp, if (selected) Capy.accent else Color.Transparent, shape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        val image = icon
        if (image != null) {
            Image(image, item.titleName, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Text(
                item.titleName,
                modifier = Modifier.padding(8.dp),
                color = if (selected) Capy.textPrimary else Capy.textSecondary,
                style = MaterialTheme.typography.labelMedium,
                textAlign = TextAlign.Center,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
