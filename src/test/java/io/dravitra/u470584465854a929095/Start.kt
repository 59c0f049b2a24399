/*
 * Starts the server, opens the sign-in screen under Robolectric with native graphics at a fixed
 * phone size, and lets background work settle. It then prints the visible texts of the window and
 * writes a PNG of it.
 */
package io.dravitra.u470584465854a929095

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.dravitra.u470584465854a929095.activities.LoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start command (see README): the stand-in server on a free port, then the app's launcher,
 * LoginActivity, under Robolectric; prints the screen's visible texts and saves target/start.png.
 * Left out of the plain test run; `mvn -B test -Dtest=Start` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
    @Test
    fun start() {
        val server = TestServer.start()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The config arrives on an io thread, then its handlers run on the main looper.
        repeat(30) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val root = activity.window.decorView
        println("Screen: ${activity.javaClass.simpleName}, app config from ${server.url()}")
        texts(root).forEach { println("  $it") }
        // The bitmap takes the laid-out size of the decor view, and createBitmap throws if that
        // width or height is zero.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start.png")
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${png.absolutePath}")
        server.stop()
    }

    /**
     * Unlike the shared texts helper, this one skips views that are not shown and uses a
     * TextView's hint when its text is blank, so it lists what a user would see.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOfNotNull((view.text?.takeIf { it.isNotBlank() } ?: view.hint)?.toString())
        else -> emptyList()
    }
}
