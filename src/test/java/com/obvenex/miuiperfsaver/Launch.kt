/*
 * Runs a one-off start of the real activity and checks nothing: it only prints what the list shows
 * and writes an image.
 */
package com.obvenex.miuiperfsaver

import android.graphics.Bitmap
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvenex.miuiperfsaver.ui.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication

/**
 * The app's start, on Robolectric in the device's place: `mvn -q test -Dtest=Launch`.
 * Gives the display its refresh rates and installs a few apps, starts the app as the launcher
 * does, prints the Apps screen's rows and saves the window as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        // The application is created lazily, so the rates are set before it exists and its
        // onCreate sees them.
        Device.setRefreshRates(60, 90, 120)
        // The application, from the manifest, is made here.
        val app = RuntimeEnvironment.getApplication()
        Device.installSamples(app)
        // setup takes the activity through create, start and resume and makes its window visible,
        // as a launcher start would.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the main looper's pending work so the list has laid out its rows before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle()

        val decor = activity.window.decorView
        val list = activity.findViewById<RecyclerView>(R.id.packages)
        println("${activity.supportActionBar?.title}: ${list.childCount} rows")
        // childCount counts only the rows laid out on screen, not every app.
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            println(listOf(R.id.app_label, R.id.app_package_name, R.id.app_refresh_rate)
                .joinToString("  ") { row.findViewById<TextView>(it).text })
        }
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(android.graphics.Canvas(bitmap))
        // PNG is lossless, so the quality argument has no effect; the target directory has to
        // exist already.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved target/screen.png")
    }
}
