/*
 * Launches MainActivity on a 400×800 dp screen with native graphics, so that drawing produces real
 * pixels. It waits until the home sections, the categories and each visible category image have
 * loaded from the local web service. It then prints the texts shown on screen and saves a PNG of
 * the whole window.
 */
package com.telnodex

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.telnodex.activities.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: launches MainActivity against the stub web service, prints what
 * the start screen shows and writes it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    @Test
    fun start() {
        TestHost.start()
        println("Stub web service: " + TestHost.server.baseUrl())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestHost.waitFor("Home") {
            (activity.findViewById<RecyclerView>(R.id.homeFooterSectionsView)?.adapter?.itemCount ?: 0) > 0 &&
                (activity.findViewById<RecyclerView>(R.id.mainCategoryView)?.adapter?.itemCount ?: 0) > 0
        }
        val categories = activity.findViewById<RecyclerView>(R.id.mainCategoryView)
        // Only rows already laid out are checked, and each needs a drawable, so the picture shows
        // loaded images rather than empty cells.
        TestHost.waitFor("category images") {
            (0 until categories.childCount).all { categories.getChildAt(it).findViewById<ImageView>(R.id.catimage).drawable != null }
        }
        val root = activity.window.decorView
        println("---- Start screen ----")
        TestHost.texts(root).forEach { println(it) }
        // The bitmap is sized to the window's decor view, which setup() has already measured and
        // laid out.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start-screen.png")
    }
}
