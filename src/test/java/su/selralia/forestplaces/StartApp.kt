/*
 * Runs MainActivity through its full start under Robolectric, with native graphics and Play
 * services reported as available. It prints the activity title, then every visible non-blank text
 * in the window and in a dialog that is still showing. It then saves a PNG of the window.
 * printTexts walks the view tree depth first, and writePng draws the decor view into a bitmap at
 * the window's size.
 */
package su.selralia.forestplaces

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import su.selralia.forestplaces.ui.MainActivity

/**
 * The start command (README): runs the app on Robolectric, its host — the real ForestPlacesApp and the
 * launcher MainActivity — prints the texts on the screen and writes a picture of it to target/screen-main.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowGoogleApiAvailability::class])
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("== ${activity.title}")
        printTexts(activity.window.decorView)
        // Only a dialog that is still showing is printed; a dismissed latest dialog is left out.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("== dialog")
            printTexts(it.window!!.decorView)
        }
        writePng(activity, File("target/screen-main.png"))
    }

    private fun printTexts(view: View) {
        // A hidden view hides everything under it, so the whole branch is skipped.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    private fun writePng(activity: Activity, file: File) {
        val root = activity.window.decorView
        // createBitmap throws on a zero width or height, so each side is at least one pixel, for
        // example before the window has been laid out.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== picture: ${file.absolutePath}")
    }
}
