/*
 * Drives MainActivity on Robolectric through the drawer, search, refresh, sort and filter items
 * and the per-app rate dialog. Each test checks the rows, the stored preferences and the
 * provider's answers. open restarts the application with 60, 90 and 120 Hz and the sample apps
 * before building the activity. rows idles the looper first, so pending redraws have happened.
 */
package com.obvenex.miuiperfsaver

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.obvenex.miuiperfsaver.ui.MainActivity
import config.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreensTest {
    private val app get() = MainApplication.application
    /**
     * The preference file the tests seed before open and read back after a choice.
     */
    private val prefs get() = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private lateinit var activity: MainActivity
    /**
     * Getters rather than fields, since open replaces activity.
     */
    private val toolbar get() = activity.findViewById<Toolbar>(R.id.toolbar)
    private val list get() = activity.findViewById<RecyclerView>(R.id.packages)

    private fun open() {
        Device.start()
        Device.installSamples(app)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Advances the main looper's clock and runs whatever falls due, such as posted layouts and
     * animations.
     */
    private fun idle(millis: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun rows(id: Int = R.id.app_label): List<String> {
        idle()
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }
    }

    /** Taps a menu item and tells whether it is checked afterwards. */
    private fun tap(id: Int): Boolean {
        // Runs the item's action as a tap would, without opening the overflow menu.
        toolbar.menu.performIdentifierAction(id, 0)
        idle()
        return toolbar.menu.findItem(id).isChecked
    }

    @Test
    fun mainWindowStartsAtAppsAndUpOpensTheDrawer() {
        open()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        assertEquals("Apps", activity.supportActionBar!!.title)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        // Up returns true and starts the drawer opening; the loop below carries the slide to its
        // end.
        assertTrue(activity.onSupportNavigateUp())
        // Robolectric draws no frames of its own, and each drawing moves the drawer's slide on.
        val canvas = Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888))
        repeat(20) {
            activity.window.decorView.draw(canvas)
            idle(50)
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        assertTrue(activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_apps).isChecked)
    }

    @Test
    fun appsScreenListsSearchesAndRefreshes() {
        open()
        // In label order, with the app under test listed among the samples and the system app
        // hidden.
        assertEquals(listOf("Camera", "Maps", "MIUIPerfSaver", "Reader"), rows())
        val search = toolbar.menu.findItem(R.id.action_search).apply { expandActionView() }.actionView as SearchView
        // Matching ignores case: MA hits only the label Maps, and the next query matches only a
        // package name.
        search.setQuery("MA", false)
        assertEquals(listOf("Maps"), rows())
        search.setQuery("OBVENEX", false)
        assertEquals(listOf("MIUIPerfSaver"), rows())
        search.setQuery("", false)
        assertEquals(4, rows().size)
        // Installed after the list was loaded, so it shows only once refresh reads the packages
        // again.
        Device.install(app, "com.example.notes", "Notes", 5000)
        tap(R.id.action_refresh)
        assertEquals(listOf("Camera", "Maps", "MIUIPerfSaver", "Notes", "Reader"), rows())
    }

    @Test
    fun appsScreenOrdersAndFiltersByTheMenusChoices() {
        // Saved before open, so start-up loads Reader's 90 Hz limit.
        prefs.edit().putStringSet("preference_saved_app_list", setOf("net.example.reader|90")).commit()
        open()
        assertEquals(listOf("", "", "", "90 Hz"), rows(R.id.app_refresh_rate))
        assertTrue(tap(R.id.action_sort_package_name))
        assertEquals(listOf("Maps", "MIUIPerfSaver", "Reader", "Camera"), rows())
        assertTrue(tap(R.id.action_sort_install_time))
        // Newest install first: Camera 3000, Reader 2000, Maps 1000, with the app under test last.
        assertEquals(listOf("Camera", "Reader", "Maps", "MIUIPerfSaver"), rows())
        assertTrue(tap(R.id.action_sort_update_time))
        // Newest update first: Maps 9000, Reader 8000, Camera 7000.
        assertEquals(listOf("Maps", "Reader", "Camera", "MIUIPerfSaver"), rows())
        assertTrue(tap(R.id.action_sort_label))
        // Choosing one sort clears the check on the others.
        assertFalse(toolbar.menu.findItem(R.id.action_sort_update_time).isChecked)
        assertTrue(tap(R.id.action_saved_first))
        // Back in label order, the saved Reader moves to the top and the rest keep their order.
        assertEquals(listOf("Reader", "Camera", "Maps", "MIUIPerfSaver"), rows())
        assertTrue(tap(R.id.action_show_system))
        // The system app appears only while its item is checked; a second tap unchecks it.
        assertEquals(listOf("Reader", "Camera", "Maps", "MIUIPerfSaver", "Settings"), rows())
        assertFalse(tap(R.id.action_show_system))
        assertEquals(4, rows().size)
    }

    /** Taps the app's row and the dialog's choice [which]: 60, 90, 120 Hz, then Clear. */
    private fun choose(label: String, which: Int): Set<String>? {
        // The index found by label works only for rows laid out on screen.
        list.getChildAt(rows().indexOf(label)).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, which, 0)
        return prefs.getStringSet("preference_saved_app_list", null)
    }

    @Test
    fun choosingAnAppsRateStoresShowsAndPublishesIt() {
        open()
        assertEquals(setOf("com.example.navigation|90"), choose("Maps", 1))
        assertEquals("90 Hz", list.getChildAt(rows().indexOf("Maps")).findViewById<TextView>(R.id.app_refresh_rate).text)
        // The provider answers with the new limit without a restart.
        assertEquals("90", query(app.contentResolver)["com.example.navigation"])
        // A restart reads the stored set back into appLimits.
        Device.start()
        assertEquals(mapOf("com.example.navigation" to 90), Settings.appLimits)

        assertEquals(setOf("com.example.navigation|120"), choose("Maps", 2))
        // Choice 3 is Clear, which leaves an empty set stored rather than removing the key.
        assertEquals(emptySet<String>(), choose("Maps", 3))
        assertEquals(null, query(app.contentResolver)["com.example.navigation"])
    }
}
