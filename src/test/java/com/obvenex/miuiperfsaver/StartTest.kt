/*
 * Checks what MainApplication's start reads from the display and the settings file, and what
 * ConfigProvider answers through a resolver. It also checks what getActiveXposedVersion reports
 * under plain Robolectric. store writes the same sample settings before each start that needs
 * them.
 */
package com.obvenex.miuiperfsaver

import android.content.Context
import android.database.ContentObserver
import config.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val prefs get() = MainApplication.application.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * "b" has no rate after a '|', to show how start-up reads such an entry.
     */
    private fun store() = prefs.edit().putString("preference_joyose_profile_rule", "keep_all")
        .putInt("preference_dc_fps_limit", 90).putInt("preference_dc_brightness", 40)
        .putStringSet("preference_saved_app_list", setOf("a|90", "b")).commit()

    @Test
    fun startUpReadsDisplayAndStoredSettings() {
        store()
        // The rates are given out of order and with a duplicate; start-up keeps each once, in
        // ascending order.
        Device.start(120, 60, 90, 60)
        assertEquals(listOf(60, 90, 120), Settings.refreshRates)
        assertEquals("keep_all", Settings.profileRule)
        assertEquals(90, Settings.fpsLimit)
        assertEquals(40, Settings.brightness)
        // The entry without a rate is expected to read as 60.
        assertEquals(mapOf("a" to 90, "b" to 60), Settings.appLimits)

        // An unknown rule, an fps limit that start-up does not keep, and the saved list stored as
        // a String instead of a set: each falls back to its default.
        prefs.edit().putString("preference_joyose_profile_rule", "keep_some")
            .putInt("preference_dc_fps_limit", 75).putString("preference_saved_app_list", "a|90").commit()
        Device.start()
        assertEquals("block_all", Settings.profileRule)
        assertEquals(0, Settings.fpsLimit)
        assertEquals(emptyMap<String, Int>(), Settings.appLimits)
    }

    @Test
    fun providerAnswersWithSettingsAndItsReadersHearOfUpdates() {
        val resolver = MainApplication.application.contentResolver
        var heard = false
        // Registered before the start, so the notification start-up sends is heard.
        resolver.registerContentObserver(ConfigProvider.uri, false, object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) {
                heard = true
            }
        })
        store()
        Device.start()
        assertTrue(heard)
        // Every value comes back as text, since query reads each column with getString.
        assertEquals(
            mapOf("profile_rule" to "keep_all", "fps_limit" to "90", "brightness" to "40", "a" to "90", "b" to "60"),
            query(resolver)
        )
    }

    @Test
    fun xposedVersionIsMinusOneWhileNoFrameworkHooksIt() {
        assertEquals(-1, MainApplication.getActiveXposedVersion())
        assertEquals("Xposed framework is inactive.", ShadowLog.getLogsForTag("MIUIPerfSaver").last().msg)
    }
}

/** ConfigProvider's rows through a ContentResolver, as the hooked processes read them. */
fun query(resolver: android.content.ContentResolver) =
    resolver.query(ConfigProvider.uri, null, null, null, null)!!.use {
        // Reads each row's key and value as text into a map; a key repeated later overwrites the
        // earlier one.
        buildMap { while (it.moveToNext()) put(it.getString(0), it.getString(1)) }
    }
