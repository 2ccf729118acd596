/*
 * Takes two pictures of the home screen from one activity, one signed out and one after signing
 * in. Before the second picture it waits for a "Last refresh:" line, so that shot shows the first
 * refresh's result rather than the running label. show renders the window's decor view into a
 * bitmap the size of the view, saves it as a PNG and prints the texts Host finds on screen.
 */
package ai.garretro.widgets

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command, not a test: runs the app in its host, Robolectric, against the stand-in
 * sign-in server, prints the home screen's texts and draws it to target/home-*.png, signed out
 * and then signed in as -Dhandle (ada by default).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Start {

    /**
     * Runs once before run and prints the sign-in server's origin.
     */
    companion object {
        @JvmStatic
        @BeforeClass
        fun startStandIn() {
            println("Stand-in sign-in server at ${Host.standIn.origin}")
        }
    }

    @Test
    fun run() {
        val screen = Host.open()
        show(screen.get(), "signed-out")
        Host.signIn(screen, System.getProperty("handle", "ada"))
        Host.await("the refresh") { Host.texts(screen.get()).any { it.startsWith("Last refresh:") } }
        show(screen.get(), "signed-in")
    }

    private fun show(activity: Activity, name: String) {
        val view = activity.window.decorView
        // The size comes from the @Config qualifiers: 411×891 dp at xhdpi (2×) gives 822×1782 px.
        // createBitmap throws if the view has zero width or height, that is, if it was never laid
        // out.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory. The target folder must already exist,
        // because outputStream does not create parent folders.
        val png = File("target/home-$name.png")
        // PNG is lossless, so Android ignores the quality value of 100 for this format.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("--- home screen, $name (${png.path}):")
        Host.texts(activity).forEach { println("  $it") }
    }
}
