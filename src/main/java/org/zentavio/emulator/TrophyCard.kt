/*
 * Draws a fixed-size trophy summary image for one game onto a bitmap and shares it as a PNG.
 * render paints in a fixed order on one canvas: background art and scrim, game icon, heading and
 * progress text, progress bar, per-grade counts, a strip of up to eight trophy tiles, then the
 * footer. Later layers cover earlier ones, so that order matters. share calls render, writes the
 * result into the app cache and passes a content URI to the system share chooser. decode, cropRect
 * and drawRounded downsample image files and fit them to cover rectangles, and a missing or
 * undecodable image is replaced by a flat placeholder fill.
 */
package org.zentavio.emulator

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import androidx.core.content.FileProvider
import java.io.File
import kotlin.math.max
import org.zentavio.emulator.model.GameItem

/**
 * Renders the shareable achievement card for a game: a 1200×630 PNG
 * with the game artwork behind a dark scrim, the trophies' icons,
 * their grade colors, and ZentaVio branding.
 */
object TrophyCard {

    /**
     * Every position in render is an offset from these canvas sizes and MARGIN, so changing them
     * means rechecking the tile and footer math below.
     */
    private const val WIDTH = 1200
    private const val HEIGHT = 630
    private const val MARGIN = 60f

    private val BACKGROUND = Color.rgb(7, 9, 14)
    private val SURFACE = Color.rgb(26, 31, 43)
    private val TEXT = Color.rgb(241, 243, 247)
    private val TEXT_SECONDARY = Color.rgb(154, 163, 181)
    private val TEXT_MUTED = Color.rgb(94, 103, 120)
    private val ACCENT = Color.rgb(61, 139, 255)

    /**
     * Public because the same colors mark the stat dots here and the borders of earned tiles.
     */
    fun gradeColor(grade: Grade): Int = when (grade) {
        Grade.Platinum -> Color.rgb(184, 212, 232)
        Grade.Gold -> Color.rgb(227, 181, 74)
        Grade.Silver -> Color.rgb(180, 186, 196)
        Grade.Bronze -> Color.rgb(192, 132, 87)
    }

    private fun gradeLabel(context: Context, grade: Grade): String = context.getString(
        when (grade) {
            Grade.Platinum -> R.string.trophy_platinum
            Grade.Gold -> R.string.trophy_gold
            Grade.Silver -> R.string.trophy_silver
            Grade.Bronze -> R.string.trophy_bronze
        },
    )

    /**
     * Returns a new bitmap each call, and the caller owns it; all text is drawn at fixed baselines
     * with no wrapping.
     */
    fun render(context: Context, game: GameItem, set: TrophySet): Bitmap {
        val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(BACKGROUND)

        // Requesting WIDTH keeps the decoded art at least canvas-wide where the file allows; with
        // no background path or a failed decode, the flat BACKGROUND fill stays.
        decode(game.backgroundPath, WIDTH)?.let { background ->
            val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { alpha = 110 }
            canvas.drawBitmap(background, null, cropRect(background, RectF(0f, 0f, WIDTH.toFloat(), HEIGHT.toFloat())), bgPaint)
            val scrim = Paint().apply {
                // Masking with 0x00FFFFFF keeps BACKGROUND's RGB and swaps in a new alpha, so the
                // gradient runs from opaque on the left to alpha 0xEE at 55% to 0x55 at the right
                // edge, keeping the text column readable.
                shader = LinearGradient(
                    0f, 0f, WIDTH.toFloat(), 0f,
                    intArrayOf(BACKGROUND, BACKGROUND and 0x00FFFFFF or 0xEE000000.toInt(), BACKGROUND and 0x00FFFFFF or 0x55000000.toInt()),
                    floatArrayOf(0f, 0.55f, 1f),
                    Shader.TileMode.CLAMP,
                )
            }
            canvas.drawRect(0f, 0f, WIDTH.toFloat(), HEIGHT.toFloat(), scrim)
        }

        // Game icon, left column.
        val iconRect = RectF(MARGIN, MARGIN, MARGIN + 220f, MARGIN + 220f)
        // decode asks for 440 px, twice the 220 px tile; the elvis fires only when decode returns
        // null, since drawRounded returns Unit.
        decode(game.iconPath, 440)?.let { icon -> drawRounded(canvas, icon, iconRect, radius = 28f) }
            ?: canvas.drawRoundRect(iconRect, 28f, 28f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = SURFACE })

        // textLeft = 60 + 220 + 44 = 324, so textWidth = 1200 - 324 - 60 = 816 px for the heading,
        // progress text and bar.
        val textLeft = iconRect.right + 44f
        val textWidth = WIDTH - textLeft - MARGIN

        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = TEXT
            textSize = 50f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            val heading = set.title.ifEmpty { game.titleName }
            // Long titles are cut with an ellipsis to fit the 816 px column instead of running off
            // the canvas.
            val clipped = TextUtils.ellipsize(heading, this, textWidth, TextUtils.TruncateAt.END).toString()
            canvas.drawText(clipped, textLeft, MARGIN + 52f, this)
        }

        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = TEXT_SECONDARY
            textSize = 30f
            canvas.drawText(
                context.getString(R.string.trophies_progress, set.earned, set.trophies.size, set.percent),
                textLeft,
                MARGIN + 104f,
                this,
            )
        }

        // Progress bar.
        val barRect = RectF(textLeft, MARGIN + 132f, textLeft + textWidth, MARGIN + 146f)
        canvas.drawRoundRect(barRect, 7f, 7f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = SURFACE })
        // The fill is skipped at 0% because a zero-width round rect would still draw; at 50% it
        // spans 408 of the 816 px.
        if (set.percent > 0) {
            canvas.drawRoundRect(
                RectF(barRect.left, barRect.top, barRect.left + barRect.width() * set.percent / 100f, barRect.bottom),
                7f, 7f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ACCENT },
            )
        }

        // Grade breakdown row: ● Platinum 1/1 ● Gold 2/4 …
        val statsY = MARGIN + 194f
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = TEXT
            textSize = 28f
        }.let { statsPaint ->
            var cursor = textLeft
            // Grades with no trophies are skipped, and the rest follow Grade.entries order; the
            // row never wraps, so many wide labels can run past the right edge.
            Grade.entries.forEach { grade ->
                val total = set.trophies.count { it.grade == grade }
                if (total == 0) return@forEach
                val earned = set.trophies.count { it.grade == grade && it.unlocked }
                canvas.drawCircle(cursor + 9f, statsY + 10f, 9f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = gradeColor(grade) })
                val stat = "${gradeLabel(context, grade)} $earned/$total"
                canvas.drawText(stat, cursor + 28f, statsY + 20f, statsPaint)
                // Advances past the text plus its 28 px offset from the dot and a 36 px gap before
                // the next grade.
                cursor += statsPaint.measureText(stat) + 28f + 36f
            }
        }

        // Trophy strip: up to 8 tiles, the latest earned icons colored by
        // grade followed by the next locked visible ones greyed out.
        val recent = set.trophies.filter { it.unlocked }
            .sortedByDescending { it.unlockedAt ?: 0L }
            .take(8)
        // Earned trophies come first, newest first, with a null unlockedAt treated as 0 so it
        // sorts last; locked non-hidden ones fill the remaining slots up to 8 total.
        val strip = recent + set.trophies.filter { !it.unlocked && !it.hidden }.take(8 - recent.size)
        // Hidden trophies keep their secret: a mystery tile apiece.
        val secretCount = minOf(
            set.trophies.count { !it.unlocked && it.hidden },
            8 - strip.size,
        )
        // The label reads as "next" when nothing is earned yet, since the strip then shows only
        // locked trophies.
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = TEXT_MUTED
            textSize = 24f
        }.let { labelPaint ->
            canvas.drawText(
                context.getString(if (recent.isEmpty()) R.string.trophies_card_next else R.string.trophies_card_recent),
                MARGIN,
                MARGIN + 270f,
                labelPaint,
            )
        }

        // Eight tiles span 8 × 112 + 7 × 22 = 1050 px, which fits between the 60 px margins on the
        // 1200 px canvas.
        val tile = 112f
        val gap = 22f
        val stripTop = MARGIN + 292f
        // Zero saturation turns locked icons grey, and alpha 90 fades them; drawRounded copies
        // this paint, so the shared instance never gets a shader.
        val lockedTint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
            alpha = 90
        }
        // Secret tiles start at slot `shown`, right after the strip; with 3 earned, 2 visible
        // locked and 10 hidden, slots 5 to 7 become three "?" tiles.
        val shown = strip.size
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = TEXT_MUTED
            textSize = 48f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }.let { secretPaint ->
            repeat(secretCount) { index ->
                val x = MARGIN + (shown + index) * (tile + gap)
                val rect = RectF(x, stripTop, x + tile, stripTop + tile)
                canvas.drawRoundRect(rect, 16f, 16f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = SURFACE })
                // The +17 px drops the 48 px glyph's baseline so the "?" sits near the tile's
                // vertical center.
                canvas.drawText("?", rect.centerX(), rect.centerY() + 17f, secretPaint)
            }
        }
        strip.forEachIndexed { index, trophy ->
            val x = MARGIN + index * (tile + gap)
            val rect = RectF(x, stripTop, x + tile, stripTop + tile)
            // A null result or bytes that fail to decode fall through to the flat SURFACE tile.
            val bytes = Trophies.readIcon(set, trophy)
            val icon = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            if (icon != null) {
                drawRounded(canvas, icon, rect, radius = 16f, paint = if (trophy.unlocked) null else lockedTint)
            } else {
                canvas.drawRoundRect(rect, 16f, 16f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = SURFACE })
            }
            // The outline is drawn after the icon so it stays visible; earned tiles get their
            // grade color, locked ones a SURFACE border.
            canvas.drawRoundRect(rect, 16f, 16f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 4f
                color = if (trophy.unlocked) gradeColor(trophy.grade) else SURFACE
            })
        }

        // Footer: separator, ZentaVio wordmark, URL.
        val footerTop = MARGIN + 452f
        // The separator sits at y = 60 + 452 + 14 = 526, below the strip's bottom at 352 + 112 =
        // 464.
        canvas.drawLine(MARGIN, footerTop + 14f, WIDTH - MARGIN, footerTop + 14f, Paint().apply { color = SURFACE; strokeWidth = 2f })
        // If the resource cannot be decoded, the logo is skipped and the wordmark still draws at
        // the same offset.
        val logo = BitmapFactory.decodeResource(context.resources, R.drawable.capy_logo)
        val logoRect = RectF(MARGIN, footerTop + 28f, MARGIN + 56f, footerTop + 84f)
        logo?.let { canvas.drawBitmap(it, null, logoRect, Paint(Paint.FILTER_BITMAP_FLAG)) }
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 38f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            val nameLeft = logoRect.right + 16f
            color = TEXT
            canvas.drawText("Capy", nameLeft, footerTop + 69f, this)
            color = ACCENT
            // The second word starts at the measured width of the first, so the two colors read as
            // one word.
            canvas.drawText("PS5", nameLeft + measureText("Capy"), footerTop + 69f, this)
        }
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = TEXT_MUTED
            textSize = 28f
            // Right alignment anchors the text's end at the right margin, whatever its length.
            textAlign = Paint.Align.RIGHT
            canvas.drawText("homepage.example", WIDTH - MARGIN, footerTop + 66f, this)
        }

        return bitmap
    }

    /** Renders the card and opens the share sheet. */
    fun share(context: Context, game: GameItem, set: TrophySet) {
        // The cache subfolder is created on demand; mkdirs does nothing if it exists.
        val dir = File(context.cacheDir, "share").also { it.mkdirs() }
        // Only letters and digits from titleId reach the file name, so it cannot hold path
        // separators; sharing the same game again overwrites the earlier PNG.
        val file = File(dir, "trophies-${game.titleId.filter(Char::isLetterOrDigit)}.png")
        // The bitmap is written fully and the stream closed before the URI is handed out; PNG
        // ignores the quality value of 100.
        file.outputStream().use { render(context, game, set).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The authority must match a FileProvider declared in the manifest, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            val heading = set.title.ifEmpty { game.titleName }
            putExtra(
                Intent.EXTRA_TEXT,
                context.getString(R.string.trophies_share_text, heading, set.earned, set.trophies.size),
            )
            // Setting clipData along with FLAG_GRANT_READ_URI_PERMISSION extends read access to
            // the app chosen in the chooser, not only to the chooser itself.
            clipData = ClipData.newRawUri(null, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(
            Intent.createChooser(intent, context.getString(R.string.trophies_share))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /**
     * Returns null for a null path and for any exception, so callers only need a null check.
     */
    private fun decode(path: String?, maxSize: Int): Bitmap? {
        path ?: return null
        return runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                .also { BitmapFactory.decodeFile(path, it) }
            var sample = 1
            // Doubles the sample while halving again still leaves both sides at least maxSize: a
            // 4000×3000 file at 1200 stops at 2 and decodes at 2000×1500. A failed bounds read
            // leaves sample at 1.
            while (bounds.outWidth / (sample * 2) >= maxSize && bounds.outHeight / (sample * 2) >= maxSize) {
                sample *= 2
            }
            BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
        }.getOrNull()
    }

    /** Destination rect that scales `bitmap` to cover `target`, centered. */
    private fun cropRect(bitmap: Bitmap, target: RectF): RectF {
        // The larger ratio makes the image cover the target: 1920×1080 into 1200×630 uses 0.625,
        // giving 1200×675 with 22.5 px cropped off the top and the bottom.
        val scale = max(target.width() / bitmap.width, target.height() / bitmap.height)
        val scaledW = bitmap.width * scale
        val scaledH = bitmap.height * scale
        return RectF(
            target.centerX() - scaledW / 2f,
            target.centerY() - scaledH / 2f,
            target.centerX() + scaledW / 2f,
            target.centerY() + scaledH / 2f,
        )
    }

    private fun drawRounded(canvas: Canvas, bitmap: Bitmap, rect: RectF, radius: Float, paint: Paint? = null) {
        val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val src = cropRect(bitmap, rect)
        // Maps bitmap pixels onto the cover rect, so the round rect below shows only the centered
        // part with the corners clipped.
        shader.setLocalMatrix(Matrix().apply {
            setScale(src.width() / bitmap.width, src.height() / bitmap.height)
            postTranslate(src.left, src.top)
        })
        // The copy keeps a passed tint's color filter and alpha, while the shader is set only on
        // the copy.
        val drawPaint = (paint?.let(::Paint) ?: Paint(Paint.ANTI_ALIAS_FLAG)).apply { this.shader = shader }
        canvas.drawRoundRect(rect, radius, radius, drawPaint)
    }
}
