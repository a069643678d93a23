/*
 * The start: runs the app as Android would, with Robolectric as the Android host. It starts the
 * real MainActivity (after writing the library folder given as the first argument, if any, to the
 * app's settings), lets it settle, prints the texts on screen and saves a screenshot. Not a test:
 * `mvn -Pstart test [-Dlibrary=/path/to/games]` runs it on its own.
 */
package org.zentavio.emulator

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

fun main(args: Array<String>) {
    // A system property reaches the Robolectric sandbox, where StartApp runs in its own class loader.
    args.firstOrNull()?.takeIf { it.isNotBlank() }?.let { System.setProperty("zentavio.library", it) }
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        setUpDevice()
        System.getProperty("zentavio.library")?.let { prefs().edit().putString("library_paths", File(it).absolutePath).commit() }
        val activity = launch(MainActivity::class.java).get()
        repeat(50) { idle(40); Thread.sleep(20) }
        println("On screen:")
        texts(activity).forEach { println("  $it") }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/start/home.png").apply { parentFile.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
        closeActivities()
    }
}
