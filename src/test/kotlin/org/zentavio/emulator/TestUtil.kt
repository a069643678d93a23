package org.zentavio.emulator

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.core.content.FileProvider
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * Sets up the device for the app: a shared storage volume the app has all-files access to, and the
 * native library folder.
 * Also forgets FileProvider's per-process paths, which would still name the previous test's folders.
 */
fun setUpDevice() {
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        .let { (it.get(null) as MutableMap<*, *>).clear() }
    val context = RuntimeEnvironment.getApplication()
    ShadowEnvironment.setExternalStorageDirectory(RuntimeEnvironment.getTempDirectory().create("storage"))
    ShadowEnvironment.addExternalDir("emulated")
    shadowOf(context.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.applicationInfo.uid, context.packageName,
        AppOpsManager.MODE_ALLOWED,
    )
    // What the package installer sets on a device.
    context.applicationInfo.nativeLibraryDir = File(context.dataDir, "lib").absolutePath
    // Robolectric's native graphics finds its JNI classes on the first decode, and aborts the JVM
    // when that decode runs off the main thread (the app decodes icons on Dispatchers.IO).
    val png = ByteArrayOutputStream()
    Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
    BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size())
}

/** Compose semantics of an activity, read without the compose ui-test artifacts. */
fun composeRoot(v: View): ViewRootForTest? = when (v) {
    is ViewRootForTest -> v
    is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { composeRoot(v.getChildAt(it)) }
    else -> null
}

fun nodes(activity: Activity): List<SemanticsNode> =
    composeRoot(activity.window.decorView)?.semanticsOwner?.getAllSemanticsNodes(mergingEnabled = true).orEmpty()

/** Texts, edit field contents and content descriptions of a node. */
fun SemanticsNode.labels(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

fun texts(activity: Activity): List<String> = nodes(activity).flatMap { it.labels() }

private val started = mutableListOf<ActivityController<out Activity>>()

/** Starts [type] as Android does (create, start, resume, visible), optionally from [intent]. */
fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): ActivityController<T> =
    Robolectric.buildActivity(type, intent).setup().also {
        started += it
        idle()
    }

/**
 * Destroys what [launch] started, then runs the main looper while work from other threads (IO
 * results, delays) comes back to it: Compose's main dispatcher is one per process, and a dispatch
 * still queued when Robolectric resets the looper for the next test would stall it for good.
 */
fun closeActivities() {
    idle()
    started.filter { !it.get().isDestroyed }.forEach { it.close() }
    started.clear()
    repeat(25) {
        idle(20)
        Thread.sleep(20)
    }
}

/**
 * Runs main-looper time (frames, delays) forward, then lays out what Compose composed meanwhile,
 * as a device's next drawn frame would (Robolectric draws no frames by itself).
 */
@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
fun idle(ms: Long = 100) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    for (activity in started.map { it.get() }.filter { !it.isDestroyed }) {
        composeRoot(activity.window.decorView)?.measureAndLayoutForTest()
    }
}

/** Runs frames until [check] holds; real time passes too, for work on background threads. */
fun waitUntil(what: String, timeoutMs: Long = 10_000, check: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!check()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        idle(16)
        Thread.sleep(5)
    }
}

fun awaitText(activity: Activity, text: String) =
    waitUntil("'$text' on screen; texts: ${texts(activity)}") { text in texts(activity) }

fun awaitNoText(activity: Activity, text: String) =
    waitUntil("'$text' gone") { text !in texts(activity) }

/** Taps the clickable node labelled [label] (its own or merged text, or its content description). */
fun tap(activity: Activity, label: String) {
    var node: SemanticsNode? = null
    waitUntil("clickable '$label'; texts: ${texts(activity)}") {
        node = nodes(activity).lastOrNull { label in it.labels() && SemanticsActions.OnClick in it.config }
        node != null
    }
    node!!.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

/** The placed node labelled [label], waiting for it. */
fun node(activity: Activity, label: String): SemanticsNode {
    var node: SemanticsNode? = null
    waitUntil("'$label' laid out; texts: ${texts(activity)}") {
        node = nodes(activity).lastOrNull { label in it.labels() && it.layoutInfo.isPlaced }
        node != null
    }
    return node!!
}

/** A finger's way over the window: down at the first point, moves, up at the last. */
fun swipe(activity: Activity, points: List<Offset>, stepMs: Long = 16) {
    val downTime = SystemClock.uptimeMillis()
    points.forEachIndexed { i, p ->
        val action = when (i) {
            0 -> MotionEvent.ACTION_DOWN
            points.lastIndex -> MotionEvent.ACTION_UP
            else -> MotionEvent.ACTION_MOVE
        }
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, p.x, p.y, 0)
        event.source = InputDevice.SOURCE_TOUCHSCREEN
        activity.dispatchTouchEvent(event)
        event.recycle()
        idle(stepMs)
    }
}

/** A short tap at the centre of the node labelled [label]. */
fun touch(activity: Activity, label: String) {
    val centre = node(activity, label).boundsInWindow.center
    swipe(activity, listOf(centre, centre))
}

/** A key press and release as a gamepad sends them. */
fun press(activity: Activity, keyCode: Int) {
    for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
        val event = KeyEvent(0, 0, action, keyCode, 0, 0, 0, 0, 0, InputDevice.SOURCE_GAMEPAD)
        activity.dispatchKeyEvent(event)
        idle(20)
    }
    idle()
}

/** Answers the document picker the activity just opened with [uri], as the user picking it would. */
fun pick(activity: Activity, uri: Uri) {
    val request = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).nextStartedActivity // the same picker intent, also listed there
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    idle()
}

/** A content:// URI for a file under the cache's share/ folder, through the app's FileProvider. */
fun contentUri(name: String, bytes: ByteArray): Uri {
    val context = RuntimeEnvironment.getApplication()
    val file = File(context.cacheDir, "share/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
    return FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
}

/** The activities started since the last call, waiting for [count] of them. */
fun startedActivities(activity: Activity, count: Int = 1): List<Intent> {
    val out = mutableListOf<Intent>()
    waitUntil("$count started activities") {
        generateSequence { shadowOf(activity).nextStartedActivity }.toCollection(out)
        out.size >= count
    }
    return out
}

/** Puts back the releases API address the run gave (the build points it at this machine). */
fun restoreReleasesApi(api: String?) {
    if (api == null) System.clearProperty(DriverCatalog.API_PROPERTY) else System.setProperty(DriverCatalog.API_PROPERTY, api)
}

fun prefs(): SharedPreferences = RuntimeEnvironment.getApplication().getSharedPreferences("zentavio", Context.MODE_PRIVATE)

/** Lines the core stand-in logged, from the app's files folder. */
fun coreLog(activity: Activity): List<String> =
    File(activity.filesDir, "core-stand-in.log").takeIf { it.exists() }?.readLines().orEmpty()

/** A folder game: eboot.bin with the ELF magic and sce_sys/param.json naming it. */
fun folderGame(root: File, dir: String, titleId: String, title: String): File =
    File(root, dir).apply {
        File(this, "sce_sys").mkdirs()
        File(this, "eboot.bin").writeBytes(ELF)
        File(this, "sce_sys/param.json").writeText(
            """{"titleId":"$titleId","contentVersion":"01.000","localizedParameters":
               {"defaultLanguage":"en-US","en-US":{"titleName":"$title"}}}""",
        )
    }

val ELF = byteArrayOf(0x7F, 0x45, 0x4C, 0x46, 2, 1, 1, 0)

/** A param.sfo holding the given UTF-8 string entries. */
fun sfo(vararg entries: Pair<String, String>): ByteArray {
    val keys = entries.joinToString("") { it.first + "\u0000" }.toByteArray()
    val data = entries.map { (it.second + "\u0000").toByteArray() }
    val keyStart = 20 + entries.size * 16
    val dataStart = keyStart + keys.size
    val buf = ByteBuffer.allocate(dataStart + data.sumOf { it.size }).order(ByteOrder.LITTLE_ENDIAN)
    buf.putInt(0x46535000).putInt(0x101).putInt(keyStart).putInt(dataStart).putInt(entries.size)
    var keyOff = 0
    var dataOff = 0
    entries.forEachIndexed { i, (key, _) ->
        buf.putShort(keyOff.toShort()).putShort(0x0204).putInt(data[i].size).putInt(data[i].size).putInt(dataOff)
        keyOff += key.length + 1
        dataOff += data[i].size
    }
    buf.put(keys)
    data.forEach { buf.put(it) }
    return buf.array()
}

/** A trophy package in the layout Trophies.readToc reads: header, table of contents, then the files. */
fun trophyPackage(files: List<Pair<String, ByteArray>>): ByteArray {
    val tocOffset = 64
    var offset = tocOffset + 32 + files.size * 64
    val total = offset + files.sumOf { it.second.size }
    val buf = ByteBuffer.allocate(total)
    buf.putInt(0xB228C60A.toInt()).putInt(1).putLong(total.toLong()).putInt(files.size).putInt(tocOffset)
    files.forEachIndexed { i, (name, bytes) ->
        buf.position(tocOffset + 32 + i * 64)
        buf.put(name.toByteArray())
        buf.position(tocOffset + 32 + i * 64 + 32)
        buf.putLong(offset.toLong()).putLong(bytes.size.toLong())
        buf.position(offset)
        buf.put(bytes)
        offset += bytes.size
    }
    return buf.array()
}
