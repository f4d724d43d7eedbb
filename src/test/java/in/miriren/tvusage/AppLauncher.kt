/*
 * Builds the intent from the system properties and drives the activity through Robolectric's
 * lifecycle to visible. It runs two seconds of main-looper time, then walks the view tree for
 * text, drains the activities the screen started, and draws the decor view into a bitmap.
 */
package `in`.miriren.tvusage

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app as the launcher does (or the activity given with -Dactivity=<class> and
 * -Dextras=key=value,...), prints the texts its screen shows and writes a PNG screenshot to
 * target/screenshots. Not a test: run it with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class AppLauncher {

    /**
     * Stopping Koin lets the next Robolectric application start it again.
     */
    @After
    fun tearDown() = stopKoin()

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name}")
        // A blank activity property counts as absent and falls back to the launcher intent. The !!
        // fails when the package declares no launcher activity.
        val intent = System.getProperty("activity")?.takeIf { it.isNotBlank() }
            ?.let { Intent().setClassName(app, it) }
            ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Each extra is put as a string. An entry with no '=' is skipped, and only the first '='
        // splits it, so a=b=c gives key a and value b=c.
        System.getProperty("extras")?.split(",")?.filter { it.contains("=") }?.forEach {
            intent.putExtra(it.substringBefore("="), it.substringAfter("="))
        }
        // asSubclass throws when the named class is not an Activity.
        val activityClass = Class.forName(intent.component!!.className).asSubclass(android.app.Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, intent).setup().visible().get()
        // Runs posted work, including delayed messages due within two seconds, so content loaded
        // after start-up can show before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        println("Activity: ${activity.javaClass.name}")
        printTexts(activity.window.decorView)
        // Each call removes the activity it returns and gives null once none remain, which ends
        // the sequence.
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("Opened: ${it.component?.className ?: it}") }

        val root = activity.window.decorView
        // A view that was never laid out has zero size, which createBitmap rejects, so both sides
        // are at least 1.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The file is named after the activity class, so each run overwrites the last screenshot
        // of the same activity.
        val file = File("target/screenshots/${activity.javaClass.simpleName}.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun printTexts(view: View) {
        // A hidden or gone view skips its whole subtree.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
